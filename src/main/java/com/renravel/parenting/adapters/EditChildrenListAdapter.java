/*
 * Backs a list of children in which each row shows the child's name, or the birthday formatted
 * with Parenting.ARTICLE_DATE_FORMAT when the name is null, plus a checkbox that marks the child
 * for removal. Checked children collect in mRemoveChildren. Each checkbox change passes that same
 * list object to the OnRemoveItemsSelectedListener, so the listener holds the live list, not a
 * snapshot. getView restores each row's checkbox from that list, and clearRemoveChildren empties
 * it without redrawing rows or notifying the listener.
 */
package com.renravel.parenting.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renravel.parenting.Parenting;
import com.renravel.parenting.R;
import com.renravel.parenting.data.Child;

import java.util.ArrayList;

/**
 * Adapter for EditChildrenActivity's list view.
 */
public class EditChildrenListAdapter extends BaseAdapter {

    private static final String TAG = "EditChildrenListAdapter";

    private Context mContext;
    private LayoutInflater mInflator;
    private OnRemoveItemsSelectedListener mListener;
    private ArrayList<Child> mObjects;
    private ArrayList<Child> mRemoveChildren;
    private int mResourceId;

    public EditChildrenListAdapter(Context context, int viewId, ArrayList<Child> objects, OnRemoveItemsSelectedListener listener) {
        super();

        mContext = context;
        mResourceId = viewId;
        mInflator = LayoutInflater.from(mContext);
        mListener = listener;
        mObjects = objects;
        mRemoveChildren = new ArrayList<Child>();
     }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflator.inflate(mResourceId, null);
        }

        ViewHolder holder = null;
        // A freshly inflated or untagged view gets a holder, so later reuse of the view skips the
        // findViewById lookups.
        if (convertView.getTag() == null) {
            holder = new ViewHolder();
            holder.childName = (TextView)convertView.findViewById(R.id.childName);
            holder.removeChild = (CheckBox)convertView.findViewById(R.id.removeChild);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        Child thisChild = (Child)getItem(position);
        String name = thisChild.getName();
        if (name == null) {
            name = Parenting.ARTICLE_DATE_FORMAT.format(thisChild.getBirthday());
        }

        holder.childName.setText(name);
        // The listener is replaced before setChecked, so restoring the state of a reused row
        // reports changes for this row's child, not the child the view last showed.
        holder.removeChild.setOnCheckedChangeListener(createOnCheckedChangeListener(thisChild));
        holder.removeChild.setVisibility(View.VISIBLE);
        if (this.mRemoveChildren.contains(thisChild)) {
            holder.removeChild.setChecked(true);
        } else {
            holder.removeChild.setChecked(false);
        }

        // Only the first row gets the rounded top background; every other row gets
        // bg_rounded_none.
        if (position == 0) {
            convertView.setBackgroundResource(R.drawable.bg_rounded_top);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_rounded_none);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView childName;
        CheckBox removeChild;
    }

    public void clearRemoveChildren() {
        mRemoveChildren.clear();
    }

    private CompoundButton.OnCheckedChangeListener createOnCheckedChangeListener(final Child child) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // add appends without checking for duplicates. remove(Object) drops only the first
                // entry equal to the child.
                if (isChecked) {
                    Log.d(TAG, "Added child to remove: " + child.getId());
                    mRemoveChildren.add(child);
                } else {
                    Log.d(TAG, "Removed child to remove: " + child.getId());
                    mRemoveChildren.remove(child);
                }

                // The listener is optional; with null, selections are only tracked here.
                if (mListener != null) {
                    Log.d(TAG, "Notifying listener. Size: " + mRemoveChildren.size());
                    mListener.removeTheseChildren(mRemoveChildren);
                }
            }
        };
    }

    public static interface OnRemoveItemsSelectedListener {
        void removeTheseChildren(ArrayList<Child> removeChildren);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change when the list order changes.
        return position;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<Child> getObjects() {
        return mObjects;
    }

    /**
     * Swapping the list neither clears mRemoveChildren nor calls notifyDataSetChanged.
     */
    public void setObjects(ArrayList<Child> objects) {
        mObjects = objects;
    }
}
