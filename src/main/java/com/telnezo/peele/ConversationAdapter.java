/*
 * Renders a chat conversation as a list of message bubbles, one row per message. The base
 * adapter's item list is the message-text array, so its length sets the row count. The sender
 * array is read at the same position to pick each bubble's side and background. Every row is built
 * fresh, with no view reuse.
 */
package com.telnezo.peele;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConversationAdapter extends ArrayAdapter
{
    private String[] bufferArray;
    private String[] emailArray;
    private String[] dateArray;
    private String userEmail;
    private String targetEmail;
    Context context;
    public ImageLoader imageLoader;

    public ConversationAdapter(Context context, String[] dateArray,String[] emailArray,String[] bufferArray,String userEmail,String targetEmail)
    {
        // Passing bufferArray as the item list makes its length the adapter count, so emailArray
        // must be at least that long or getView will index past its end.
        super(context, R.layout.chats_list, R.id.message_text, bufferArray);
        this.bufferArray         =  bufferArray;
        this.emailArray          =  emailArray;
        this.dateArray           =  dateArray;
        this.userEmail           =  userEmail;
        this.targetEmail         =  targetEmail;
        this.context            =  context;

        imageLoader=new ImageLoader(context.getApplicationContext());
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a new bubble is inflated for every row shown; false leaves
        // attaching the row to the list itself.
        View bubble_layout                              = layoutInflater.inflate(R.layout.chatbubble, parent, false);
        LinearLayout itext                              = (LinearLayout)bubble_layout.findViewById(R.id.itext);
        LinearLayout bubble_layouts                      = (LinearLayout) bubble_layout.findViewById(R.id.bubble_layout);

        // Own messages align to the end, all others to the start
        if(emailArray[position].equals(userEmail))
        {
            // A null sender entry throws in the equality test above, while a null userEmail just
            // sends every message to the start side.
            itext.setBackgroundResource(R.drawable.rounded_corner);
            bubble_layouts.setGravity(Gravity.END);

       }
        else
            {
                itext.setBackgroundResource(R.drawable.rounded_corner1);
                bubble_layouts.setGravity(Gravity.START);

            }

        TextView message_text     = (TextView)bubble_layout.findViewById(R.id.message_text);
        // The text is read at the same position used to pick the side, which keeps the parallel
        // arrays aligned.
        message_text.setText(bufferArray[position]);

        return bubble_layout;
    }

}
