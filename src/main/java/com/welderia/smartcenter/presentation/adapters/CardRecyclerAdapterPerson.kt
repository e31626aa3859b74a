/*
 * Shows a fixed list of people as cards, each with a name, a contribution and a picture. Pictures
 * load through the shared Picasso instance with rounded corners. Each holder looks up its views
 * once when it is created. The String listener is passed to every holder, and the card layout gets
 * EmptyClickListener as its click listener.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.domain.entities.Person
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

/**
 * The list is held as given, and this class has no way to replace it, so the count is always its
 * size.
 */
class CardRecyclerAdapterPerson(context: Context, private val list: List<Person>, val listener: (String) -> Unit)
    : RecyclerView.Adapter<CardRecyclerAdapterPerson.ViewHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val person = list[position]
        holder.personNameTextView.text = person.name
        holder.personContributionTextView.text = person.contribution
        // URLs of four characters or fewer count as absent. For example, an empty or 4-character
        // value starts no load and puts back the placeholder, so a recycled row does not keep the
        // last person's picture.
        if(person.picture_url.length > 4)
            TheApp.picasso
                    .load(person.picture_url)
                    .transform(RoundedCornersTransformation(5, 5))
                    .placeholder(R.drawable.loadingcast)

                    .into(holder.personImageView)
        else {
            TheApp.picasso.cancelRequest(holder.personImageView)
            holder.personImageView.setImageResource(R.drawable.loadingcast)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_view_person_item, parent, false)

        val layout = view.findViewById<View>(R.id.card_view_person) as CardView
        return ViewHolder(view, listener)
    }



    /**
     * Views are found once here, so binding a row repeats no findViewById calls.
     */
    class ViewHolder(itemView: View, val listener: (String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        var personNameTextView: TextView = itemView.findViewById(R.id.card_person_name)
        var personContributionTextView: TextView = itemView.findViewById(R.id.card_person_cotribution)
        var personImageView: ImageView = itemView.findViewById(R.id.card_person_img)
        var cardPersonLayout: ConstraintLayout = itemView.findViewById(R.id.card_person_layout)
        val cardViewPerson: CardView = itemView.findViewById(R.id.card_view_person)
        init {
            // The listener is set once per holder, not on every bind, so all rows share the same
            // click handling whatever their position.
            cardPersonLayout.setOnClickListener(EmptyClickListener)
        }
    }

}
