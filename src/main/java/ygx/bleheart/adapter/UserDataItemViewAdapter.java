/*
 * Feeds UserDataBean records into list rows showing show number, user name, maximum and average
 * heart values, calorie and data count. Each row also gets an upload-status label that is white
 * for status "1" and red otherwise. Row views are recycled, with their seven TextViews cached in a
 * ViewHolder kept in each view's tag. setList swaps the data silently, while setSelectIndex stores
 * an index and redraws.
 */
package ygx.bleheart.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.UserDataBean;

public class UserDataItemViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<UserDataBean> list = new ArrayList<UserDataBean>();
	private Context context;
	private int selectIndex = 0;

	public UserDataItemViewAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public List<UserDataBean> getList() {
		return list;
	}

	public void setList(List<UserDataBean> list) {
		// Replaces the backing list without notifying, so a caller must follow it with
		// notifyDataSetChanged for the rows to change.
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the ListView draws nothing instead of calling getView.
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
		// Every position reports id 0, so item ids can't tell rows apart.
		return 0;
	}

	public int getSelectIndex() {
		return selectIndex;
	}

	public void setSelectIndex(int selectIndex) {
		// The index is stored and the list redrawn at once through notifyDataSetChanged.
		this.selectIndex = selectIndex;

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		// Only a fresh view is inflated and searched with findViewById; a recycled one gets its
		// cached holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_userdata_item, null);
			viewholder = new ViewHolder();
			viewholder.TextView_ShowNumber = (TextView) convertView.findViewById(R.id.TextView_ShowNumber);
			viewholder.TextView_UserName = (TextView) convertView.findViewById(R.id.TextView_UserName);
			viewholder.TextView_MaxHeart = (TextView) convertView.findViewById(R.id.TextView_MaxHeart);
			viewholder.TextView_AvgHeart = (TextView) convertView.findViewById(R.id.TextView_AvgHeart);
			viewholder.TextView_Calorie = (TextView) convertView.findViewById(R.id.TextView_Calorie);
			viewholder.TextView_UpStatus = (TextView) convertView.findViewById(R.id.TextView_UpStatus);
			viewholder.TextView_count = (TextView) convertView.findViewById(R.id.TextView_count);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		UserDataBean temp = list.get(position);
		viewholder.TextView_ShowNumber.setText(temp.getShowNumber());
		viewholder.TextView_UserName.setText(temp.getUserName());
		viewholder.TextView_MaxHeart.setText(temp.getMaxHeart());
		viewholder.TextView_AvgHeart.setText(temp.getAvgHeart());
		viewholder.TextView_Calorie.setText(temp.getCalorie());
		viewholder.TextView_count.setText(temp.getDataCount());
		// Both branches set colour and text, so a recycled row never keeps the previous bean's
		// status. Only the exact string "1" gets the white label, and anything else gets the red
		// one.
		if (temp.getUpStatus().equals("1")) {
			viewholder.TextView_UpStatus.setTextColor(Color.WHITE);
			viewholder.TextView_UpStatus.setText("\u5df2\u4e0a\u4f20");
		} else {
			viewholder.TextView_UpStatus.setTextColor(Color.RED);
			viewholder.TextView_UpStatus.setText("\u672a\u4e0a\u4f20");
		}

		return convertView;
	}

	class ViewHolder {
		TextView TextView_ShowNumber;
		TextView TextView_UserName;
		TextView TextView_MaxHeart;
		TextView TextView_AvgHeart;
		TextView TextView_Calorie;
		TextView TextView_UpStatus;
		TextView TextView_count;
	}
}
