/*
 * Shows chat messages in a RecyclerView, with a sent or a received layout for each message.
 * Messages are kept in an insertion-ordered set. Every add or clear calls notifyDataSetChanged, so
 * the whole list is redrawn. Binding looks up the message by its position and passes it to the
 * matching view holder, which fills in the text and the formatted time.
 */
package com.galtavik.opentokdemo.presentation.screen.signal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.data.ChatMessage
import com.galtavik.opentokdemo.data.MessageStatus
import com.galtavik.opentokdemo.presentation.util.DateUtils
import java.util.LinkedHashSet

private const val VIEW_TYPE_MY_MESSAGE = 1
private const val VIEW_TYPE_OTHER_MESSAGE = 2

class SignalMessageAdapter(val context: Context) : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * A LinkedHashSet keeps insertion order and drops any message that equals one it already
     * holds, as judged by ChatMessage's equals.
     */
    private val messages: LinkedHashSet<ChatMessage> = LinkedHashSet()

    fun addMessage(message: ChatMessage){
        this.messages.add(message)
        notifyDataSetChanged()
    }

    fun addMessageList(list: LinkedHashSet<ChatMessage>){
        this.messages.addAll(list)
        notifyDataSetChanged()
    }

    fun clearData(){
        this.messages.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Only RECEIVED messages get the other-user layout, and every other status uses the
     * own-message layout; elementAt walks the set from its start, so each lookup takes time linear
     * in position.
     */
    override fun getItemViewType(position: Int): Int {
       return if (messages.elementAt(position).messageStatus == MessageStatus.RECEIVED) {
            VIEW_TYPE_OTHER_MESSAGE
        } else {
            VIEW_TYPE_MY_MESSAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view:View
        // The type from getItemViewType picks both the layout and the holder class, so each layout
        // must contain the view ids its holder looks up.
        if (viewType == VIEW_TYPE_MY_MESSAGE) {
            view = LayoutInflater.from(context).inflate(R.layout.sent_message, parent, false)
            return MyMessageViewHolder(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.recieved_message, parent, false)
            return OtherMessageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // This uses the same positional lookup as getItemViewType, so the holder type and the
        // message stay matched while the set is unchanged.
        holder.bind(messages.elementAt(position))
    }

    inner class MyMessageViewHolder(view: View) : MessageViewHolder(view) {
        private var messageText: TextView = view.findViewById(R.id.txtMyMessage)
        private var timeText: TextView = view.findViewById(R.id.txtMyMessageTime)

        override fun bind(message: ChatMessage) {
            messageText.text = message.text
            timeText.text = DateUtils.fromMillisToTimeString(message.timestamp)
        }
    }

    inner class OtherMessageViewHolder(
        view: View
    ) : MessageViewHolder(view) {
        private var messageText: TextView = view.findViewById(R.id.txtOtherMessage)
        private var timeText: TextView = view.findViewById(R.id.txtOtherMessageTime)
        /**
         * Only received messages show the sender alias; the sent layout has no user field.
         */
        private var userText: TextView = view.findViewById(R.id.txtOtherUser)

        override fun bind(message: ChatMessage) {
            messageText.text = message.text
            userText.text = message.senderAlias
            timeText.text = DateUtils.fromMillisToTimeString(message.timestamp)
        }
    }
}
