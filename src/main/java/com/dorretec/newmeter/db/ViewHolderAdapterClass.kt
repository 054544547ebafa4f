/*
 * Shows a list of FlowDataClass records in a RecyclerView, inflating one flow_raw row per record
 * and filling it from the record at that position. Binding colors the row by comparing
 * incomingTrue with a fixed Hebrew label. It also wires the edit and delete icons back to the
 * hosting FlowActivity. A delete passes through a confirmation dialog, so deleteFlowFun runs only
 * after the yes button. Row count and contents are read from flowsList each time, so changing that
 * list needs a RecyclerView notify call before rows refresh.
 */
package com.dorretec.newmeter.db

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorretec.newmeter.R

class ViewHolderAdapterClass(val context: Context, var flowsList: ArrayList<FlowDataClass>): RecyclerView.Adapter<ViewHolderAdapterClass.ViewHolder>() {


    val ctx: Context = context
    /**
     * Holds the most recently opened delete dialog. Each delete click builds a new one and
     * overwrites this field.
     */
    private var deleteDialog: Dialog? = null

    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        var rawCl: ConstraintLayout
        var  dateCl: ConstraintLayout
        var idTv: TextView
        var cashCardCompanyTv: TextView
        var incomingTv: TextView
        var dateTv: TextView
        var nameTv: TextView
        var mountTv: TextView
        var editIv: ImageView
        var deleteIv: ImageView

        init {
            rawCl = view.findViewById(R.id.rawCl)
            dateCl = view.findViewById(R.id.dateCl)
            idTv = view.findViewById(R.id.idTv)
            cashCardCompanyTv = view.findViewById(R.id.cashCardCompanyTv)
            incomingTv = view.findViewById(R.id.incomingTv)
            dateTv = view.findViewById(R.id.dateTv)
            nameTv = view.findViewById(R.id.nameTv)
            mountTv = view.findViewById(R.id.mountTv)
            editIv = view.findViewById(R.id.editIv)
            deleteIv = view.findViewById(R.id.deletIv)
        }
    }




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderAdapterClass.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // applies its layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.flow_raw,parent,false)

        return ViewHolderAdapterClass.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolderAdapterClass.ViewHolder, position: Int) {

        // The click lambdas below capture fdc, so they act on the record bound here. A later
        // rebind replaces both listeners.
        val fdc = flowsList[position]
        holder.idTv.text = fdc.id.toString()
        holder.incomingTv.text = fdc.incomingTrue
        holder.cashCardCompanyTv.text = fdc.cashCardCompany
        holder.dateTv.text = fdc.date
        holder.nameTv.text = fdc.description
        holder.mountTv.text = fdc.mount




        // income rows are shown in green, everything else in red
        if (holder.incomingTv.text == "הכנסה"){
            // Each branch sets all three backgrounds, because a recycled holder would otherwise
            // keep the previous row's colors.
            holder.rawCl.background = ContextCompat.getDrawable(context, R.drawable.float_card_green)
            holder.dateCl.background = ContextCompat.getDrawable(context, R.drawable.rounded_end_soft_green)
            holder.nameTv.background = ContextCompat.getDrawable(context, R.drawable.rounded_soft_green_title)
        }
        else{
            holder.rawCl.background = ContextCompat.getDrawable(context, R.drawable.float_card_red)
            holder.dateCl.background = ContextCompat.getDrawable(context, R.drawable.rounded_end_soft_red)
            holder.nameTv.background = ContextCompat.getDrawable(context, R.drawable.rounded_sold_red_title)

        }

        holder.editIv.setOnClickListener{
            // The click does nothing unless the adapter's context is a FlowActivity.
            if (context is FlowActivity) {
                context.updateFlowFun(fdc)
            }
        }


        holder.deleteIv.setOnClickListener(){
            deleteDialog = Dialog(ctx)
            // Under Android's rules, requestWindowFeature must come before setContentView.
            deleteDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog?.setContentView(R.layout.delete_popup)
            deleteDialog?.setTitle("למחוק")
            // Touching outside does not close the dialog, so the user must pick one of the two
            // buttons.
            deleteDialog?.setCanceledOnTouchOutside(false)

            // The buttons are found in the dialog's content. If an id is missing from
            // delete_popup, the !! below throws.
            val completedDeleteBTN: Button? = deleteDialog?.findViewById(R.id.yesDeleteBTN)
            val cancelDeleteBTN: Button? = deleteDialog?.findViewById(R.id.cancelDeleteBTN)
            deleteDialog?.show()

            completedDeleteBTN!!.setOnClickListener {

                if (context is FlowActivity) {
                    // The activity's delete runs before the dialog closes.
                    context.deleteFlowFun(fdc)
                }
                deleteDialog?.dismiss()
            }

            cancelDeleteBTN!!.setOnClickListener {

                deleteDialog?.dismiss()
            }

        }


    }

    override fun getItemCount(): Int {
        // An empty list yields zero rows.
        return flowsList.size    }


}
