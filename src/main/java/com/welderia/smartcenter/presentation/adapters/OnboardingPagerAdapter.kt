/*
 * Supplies three fixed onboarding pages as RecyclerView items, all inflated from the same item
 * layout. onBindViewHolder picks the image, title and description resources by position, and the
 * fixed count of 3 in getItemCount must match the when-branches for 0 to 2.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welderia.smartcenter.R

class OnboardingPagerAdapter : RecyclerView.Adapter<OnboardingPagerAdapter.ViewPagerViewHolder>() {

    inner class ViewPagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewPagerViewHolder {

        return ViewPagerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_onboarding,
                parent,
                false
            )
        )

    }

    override fun onBindViewHolder(holder: ViewPagerViewHolder, position: Int) {
        // A position outside 0..2 would match no branch and keep whatever a recycled view last
        // showed; with getItemCount returning 3 none occurs.
        when(position){

            0->{
                holder.itemView.findViewById<ImageView>(R.id.onboarding_img).setImageResource(R.drawable.remote_control)
                holder.itemView.findViewById<TextView>(R.id.onboarding_title).setText(R.string.text_control)
                holder.itemView.findViewById<TextView>(R.id.onboarding_description).setText(R.string.text_control_info)
            }

            1->{
                holder.itemView.findViewById<ImageView>(R.id.onboarding_img).setImageResource(R.drawable.download)
                holder.itemView.findViewById<TextView>(R.id.onboarding_title).setText(R.string.text_record)
                holder.itemView.findViewById<TextView>(R.id.onboarding_description).setText(R.string.text_record_info)
            }

            2->{
                holder.itemView.findViewById<ImageView>(R.id.onboarding_img).setImageResource(R.drawable.users_onboard)
                holder.itemView.findViewById<TextView>(R.id.onboarding_title).setText(R.string.text_content)
                holder.itemView.findViewById<TextView>(R.id.onboarding_description).setText(R.string.text_content_info)
            }

        }
    }

    /**
     * Adding a page means raising this count and adding a matching when-branch in
     * onBindViewHolder.
     */
    override fun getItemCount(): Int {
       return 3
    }


}
