/*
 * Supplies the cells of a picture grid from a list of beans given with setList. getView inflates a
 * cell only when no recycled view is passed in, keeps that cell's ImageView in a ViewHolder stored
 * as its tag, and then shows the bitmap of the bean at the position.
 */
package ygx.bleheart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.PicBean;

/**
 * Grid adapter for the picture chooser. Each cell shows the bean's bitmap.
 */
public class PicItemViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public PicItemViewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private List<PicBean> list = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy; null is allowed and counts as empty in getCount.
     */
    public void setList(List<PicBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        int size = 0;
        try {
            if (list != null) {
                size = list.size();
            }
        } catch (Exception e) {

        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        // With no view to recycle, a cell is inflated and its ImageView looked up once; recycled
        // cells get the holder back from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_pic_item, null);
            viewholder = new ViewHolder();
            viewholder.ImageView_img = (ImageView) convertView.findViewById(R.id.ImageView_img);

            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        PicBean temp = list.get(position);

        // Set on every bind, null included, so a recycled cell does not keep another picture.
        viewholder.ImageView_img.setImageBitmap(temp.getPic());

        return convertView;
    }

    class ViewHolder {
        ImageView ImageView_img;
    }

}
