/*
 * Feeds GroupBean records into list rows that each show a number and a time. When a record's value
 * isn't "0", the number turns red with the value in brackets, and rows whose id equals the
 * selected id get a focus background. setSelectIndex redraws at once, and row views are recycled
 * with their TextViews cached in a ViewHolder held in each view's tag.
 */
package ygx.bleheart.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.GroupBean;

public class UserDataGroupItemViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty rather than null; setList may still put null here, which getCount reports as
	 * zero rows.
	 */
	private List<GroupBean> list = new ArrayList<GroupBean>();
	private Context context;
	/**
	 * Compared with each bean's getId() using equals, so selection is by id string, not by
	 * position.
	 */
	private String selectIndex = "";

	public UserDataGroupItemViewAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public List<GroupBean> getList() {
		return list;
	}

	public void setList(List<GroupBean> list) {
		// Swaps the backing list without notifying, so callers call notifyDataSetChanged
		// themselves to refresh the rows.
		this.list = list;
	}

	@Override
	public int getCount() {
		int count = 0;
		try {
			if (list != null) {
				count = list.size();
			}
		} catch (Exception e) {
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public String getSelectIndex() {
		return selectIndex;
	}

	public void setSelectIndex(String selectIndex) {
		this.selectIndex = selectIndex;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_userdatagroup_item, null);
			viewholder = new ViewHolder();
			viewholder.TextView_number = (TextView) convertView.findViewById(R.id.TextView_item);
			viewholder.TextView_item_time = (TextView) convertView.findViewById(R.id.TextView_item_time);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		GroupBean temp = list.get(position);
		viewholder.TextView_number.setText(temp.getNumber());
		// Text and colour are reset to the plain white number first, because a recycled row may
		// still be red from an earlier bean.
		viewholder.TextView_number.setTextColor(ContextCompat.getColor(context, R.color.white));
		if (!temp.getValue().equals("0")) {
			// Example: number "3" with value "2" shows "3(2)" in red, while a value of exactly "0"
			// keeps the plain white "3".
			viewholder.TextView_number.setText(temp.getNumber() + "(" + temp.getValue() + ")");
			viewholder.TextView_number.setTextColor(Color.RED);
		}
		// The background is reset for the same reason, so a recycled row that was highlighted
		// loses the focus colour unless its own id matches.
		convertView.setBackgroundResource(R.color.transparentColor);
		if (temp.getId().equals(selectIndex)) {
			convertView.setBackgroundResource(R.color.blue_div_focus);
		}
		viewholder.TextView_item_time.setText(temp.getTime());
		return convertView;
	}

	class ViewHolder {
		TextView TextView_number;
		TextView TextView_item_time;
	}
}
