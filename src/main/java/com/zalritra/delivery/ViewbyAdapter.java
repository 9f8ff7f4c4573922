/*
 * Backs a list of ViewbyItem entries, drawing each entry's show text into one TextView per row,
 * and reports taps on that text through an optional OnItemClickListener. getView stores each row's
 * position as the label's tag. A single shared click listener reads the tag back and calls
 * setSelectedPosition, which records the item and refreshes the list. The listener then forwards
 * the view and position to the OnItemClickListener, if one is set.
 */
package com.zalritra.delivery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewbyAdapter extends BaseAdapter {

	private List<? extends ViewbyItem> m_data;
	/**
	 * -1 means nothing has been selected yet.
	 */
	private int selectedPos = -1;
	private Context m_act;
	private String selectedText = "";
	private OnClickListener onClickListener;
    private OnItemClickListener mOnItemClickListener;

	public ViewbyAdapter(Context act) {
		m_data = new ArrayList<ViewbyItem>();
		m_act = act;
		init();
	}

	private void init() {
		onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is reset on every getView, so a recycled row reports the position it
				// currently shows.
				selectedPos = (Integer)v.getTag();
				setSelectedPosition(selectedPos);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, selectedPos);
                }
			}
		};
	}
	
	public void setSelectedPosition(int position){
		// Positions at or past the end are ignored, leaving the previous selection in place and
		// skipping the refresh.
		if (null == m_data || position >= m_data.size()) {
			return;
		}
		selectedPos = position;
		selectedText = m_data.get(position).show;
		ViewbyAdapter.this.notifyDataSetChanged();
	}
	
	public void setSelectedPositionNoNotify(int position){
		// Unlike setSelectedPosition, this stores the position even when it is out of range and
		// never refreshes the list; selectedText changes only for a valid position.
		selectedPos = position;
		if (null == m_data || position >= m_data.size()) {
			return;
		}
		selectedText = m_data.get(position).show;
	}

	public void setData(List<? extends ViewbyItem> items) {
		// Keeps the caller's list itself, not a copy, and redraws.
		m_data = items;
		ViewbyAdapter.this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public Object getItem(int position) {
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids shift when items are inserted or removed.
		return position;
	}

	class ViewHolder {
		TextView label;
	}

	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 
		 ViewHolder holder = null;
		 
		 // Rows are inflated once and then reused; the ViewHolder stored as the row's tag spares a
		 // findViewById on each reuse.
		 if (convertView == null) {
			 holder = new ViewHolder();
			 convertView = LayoutInflater.from(m_act).inflate(R.layout.popupwindow_left_item_layout, null);
			 holder.label = (TextView) convertView.findViewById(R.id.textView);
			 convertView.setTag(holder);
		 }else {
			 holder = (ViewHolder) convertView.getTag();
		 }
			String name = m_data.get(position).show;
			holder.label.setTag(position);
			if (position == 0) {
				holder.label.setText(name);
			}else{
				holder.label.setText(name);
			}
			holder.label.setOnClickListener(onClickListener);
		 
		 return convertView;
	}

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
