/*
 * Feeds HeartBean records into list rows showing show number, user name, sex, age and device
 * number. It recycles row views, with their TextViews cached in a ViewHolder kept in each view's
 * tag. Callers supply data through setList and trigger a redraw through setSelectIndex or
 * notifyDataSetChanged.
 */
package ygx.bleheart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.HeartBean;

public class UserInfoItemViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HeartBean> list = new ArrayList<HeartBean>();
	private Context context;
	private int selectIndex = 0;

	public UserInfoItemViewAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public List<HeartBean> getList() {
		return list;
	}

	public void setList(List<HeartBean> list) {
		// Replaces the list without notifying, so the rows change only after notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows instead of failing.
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
		// Indexes the list directly, so a position outside 0 to getCount()-1 throws.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getSelectIndex() {
		return selectIndex;
	}

	public void setSelectIndex(int selectIndex) {
		// Stores the index, then notifyDataSetChanged makes the ListView rebind its visible rows.
		this.selectIndex = selectIndex;

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		// A fresh view is inflated and its five TextViews looked up once; a recycled view reuses
		// the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_userinfo_item, null);
			viewholder = new ViewHolder();
			viewholder.TextView_number = (TextView) convertView.findViewById(R.id.TextView_number);
			viewholder.TextView_username = (TextView) convertView.findViewById(R.id.TextView_username);
			viewholder.TextView_sex = (TextView) convertView.findViewById(R.id.TextView_sex);
			viewholder.TextView_age = (TextView) convertView.findViewById(R.id.TextView_age);
			viewholder.TextView_mac = (TextView) convertView.findViewById(R.id.TextView_mac);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		// All five TextViews are rewritten from the bean at this position, overwriting whatever a
		// recycled row last showed.
		HeartBean temp = list.get(position);
		viewholder.TextView_number.setText(temp.getShowNumber());
		viewholder.TextView_username.setText(temp.getUserName());
		viewholder.TextView_sex.setText(temp.getSex());
		viewholder.TextView_age.setText(temp.getAge());
		viewholder.TextView_mac.setText(temp.getDeviceNumber());

		return convertView;
	}

	class ViewHolder {
		TextView TextView_number;
		TextView TextView_username;
		TextView TextView_sex;
		TextView TextView_age;
		TextView TextView_mac;
	}
}
