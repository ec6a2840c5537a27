/*
 * Binds alert messages to list rows in one of two modes, chosen by mCanEditor. In normal mode a
 * row shows an unread icon, the title, time, the source air conditioner, the content and a forward
 * arrow. In edit mode, messages other than type 1 get a delete toggle: tapping it turns the icon
 * 90 degrees and fades in a delete button. The per-message isRotating flag keeps that toggle state
 * across rebinds. Pressing delete removes the message from the content provider by id, cancels the
 * notification with the same id and asks the list to rebind.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.MessageInfo;
import com.itotem.loghandler.Log;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private static final String TAG= "MessageAdapter";
    private List<MessageInfo> mMsgs;
    private boolean mCanEditor;
    private Context context;
    /**
     * Scratch animations shared by all rows; each use replaces the previous instance.
     */
    private Animation Rotate, Alpha;
    /**
     * Content URI of the message table; rows are deleted from it by _id.
     */
    private Uri messageUri;
    private AppContext app;
    private ContentResolver resolver;
    
    public MessageAdapter(Context context,
            List<MessageInfo> payloads, boolean canEditor, ContentResolver resolver, AppContext app) {
        super();
        this.context = context;
        this.mMsgs = payloads;
        this.mCanEditor = canEditor;
        this.resolver = resolver;
        this.app = app;
        messageUri = Uri.parse("content://com.galdarix.internet.smartairV1.HaierProvider/message");

    }

    @Override
    public int getCount() {
        return mMsgs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the MessageInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is replaced by a fresh inflation, so each row starts from the layout
        // defaults with no earlier listeners.
        convertView = inflater.inflate(R.layout.item_message, null);
        final ImageView isRead = (ImageView)convertView.findViewById(R.id.msg_item_isread);
        TextView msgTitle = (TextView)convertView.findViewById(R.id.msg_item_msg);
        TextView messagTime = (TextView)convertView.findViewById(R.id.msg_item_messagtime);
        TextView whichAir = (TextView)convertView.findViewById(R.id.msg_item_whichair);
        TextView messagContent = (TextView)convertView.findViewById(R.id.msg_item_messagcontent);
        final ImageView arrow = (ImageView)convertView.findViewById(R.id.msg_item_arrow);
        final Button deleteMessage = (Button)convertView.findViewById(R.id.message_delete_btn);
        final MessageInfo msg = mMsgs.get(position);
        if(mCanEditor){    
            // Type 1 messages get no delete control in edit mode; only their icon is hidden.
            if(msg.getMsgType() == 1){
                isRead.setVisibility(View.INVISIBLE);
            }else{
                // Restores a toggle that is already open by using zero-duration animations. A
                // rebound row then shows the turned icon and the visible delete button without
                // replaying the motion.
                if(msg.isRotating){
                    Rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    Rotate.setDuration(0);
                    Rotate.setFillAfter(true);
                    isRead.startAnimation(Rotate);
                    deleteMessage.setVisibility(View.VISIBLE);
                    Alpha = new AlphaAnimation(0, 1);
                    Alpha.setDuration(0);
                    Alpha.setFillAfter(true);
                    deleteMessage.startAnimation(Alpha);
                }
                isRead.setVisibility(View.VISIBLE);
                isRead.setImageResource(R.drawable.delete_button);
                isRead.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Closed toggle: turn the icon from 0 to 90 degrees and fade the delete
                        // button in over 500 ms. Open toggle: turn it back, fade the button out
                        // and set it GONE.
                        if(!msg.isRotating){                    
                            Rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            Rotate.setDuration(500);
                            Rotate.setFillAfter(true);
                            isRead.startAnimation(Rotate);
                            deleteMessage.setVisibility(View.VISIBLE);
                            Alpha = new AlphaAnimation(0, 1);
                            Alpha.setDuration(500);
                            Alpha.setFillAfter(true);
                            deleteMessage.startAnimation(Alpha);
                        }else{
                            Rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            Rotate.setDuration(500);
                            Rotate.setFillAfter(true);
                            isRead.startAnimation(Rotate);
                            Alpha = new AlphaAnimation(1, 0);
                            Alpha.setDuration(500);
                            Alpha.setFillAfter(true);
                            deleteMessage.startAnimation(Alpha);
                            deleteMessage.setVisibility(View.GONE);
                        }
                        // The flag flips after either branch, so the next tap takes the other path
                        // and getView restores the same state.
                        msg.isRotating = !msg.isRotating;
                    }                    
                });
                
                deleteMessage.setOnClickListener(new OnClickListener() {                
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "deleteMessage: mMsgs: " + mMsgs);
                        // The message is deleted by its string id. That id must also parse as an
                        // int for the notification cancel below; for example, "42" cancels
                        // notification 42.
                        resolver.delete(messageUri, "_id=?", new String[] {msg.getId()});
                        String id = mMsgs.get(position).getId();
                        if (id != null) {
                            NotificationManager mNoMan = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            mNoMan.cancel(Integer.parseInt(mMsgs.get(position)
                                    .getId()));
                        }
                        // Only asks the list to rebind; mMsgs is not changed here.
                        notifyDataSetChanged();
                    }
                
                });
            }
            
            msgTitle.setText(msg.getMessageTitle());
            messagTime.setText(msg.getMessagTime());
            // The device is looked up by host MAC and subId. If none matches, the label keeps its
            // layout text; otherwise it reads the kongtiao string, the nickname in quotes, then
            // the warn string.
            if(app.getDevBySubId(msg.getHostMac() , msg.getSubId()) != null){
                whichAir.setText(context.getString(R.string.kongtiao) + 
                        "“" + app.getDevBySubId(msg.getHostMac() , msg.getSubId()).nickName + "”" + 
                        context.getString(R.string.warn));
            }
            messagContent.setText(msg.getMessagContent());
            arrow.setVisibility(View.INVISIBLE);
        }else{
            // isRead 1 hides the icon, so only unread messages show it.
            if(msg.getIsRead() == 1){
                isRead.setVisibility(View.INVISIBLE);
                isRead.setImageResource(R.drawable.msg_icon);
            }else{
                isRead.setVisibility(View.VISIBLE);
                isRead.setImageResource(R.drawable.msg_icon);
            }
            msgTitle.setText(msg.getMessageTitle());
            messagTime.setText(msg.getMessagTime());
            if(app.getDevBySubId(msg.getHostMac() , msg.getSubId()) != null){
                whichAir.setText(context.getString(R.string.kongtiao) + 
                        "“" + app.getDevBySubId(msg.getHostMac() , msg.getSubId()).nickName + "”" + 
                        context.getString(R.string.warn));
            }
            messagContent.setText(msg.getMessagContent());
            // The arrow is shown only outside edit mode.
            arrow.setVisibility(View.VISIBLE);
        }
     return convertView;
    }
    
    /**
     * Only stores the flag, which takes effect on the next getView, so callers refresh the adapter
     * after calling it.
     */
    public void setEditorState(boolean canEditor){
        mCanEditor = canEditor;
    }
}
