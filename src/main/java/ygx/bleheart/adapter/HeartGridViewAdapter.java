/*
 * Binds a list of HeartBean entries to grid cells, one cell per entry, showing number, user,
 * value, battery level, heart and calorie readings. The list size decides the look of the whole
 * grid: up to size_5x5 entries use the 4x4 layout and drawables, and more entries use the 5x5
 * ones. getViewType swaps a recycled cell's layout when that choice changes. Each getView resets
 * colours and visibility, then applies in turn the heart-type colour, a sex icon, a battery icon
 * and the showType mode, and finally runs two checks that can hide the value and show the connect
 * image. setShowType redraws at once, while setList only replaces the list reference.
 */
package ygx.bleheart.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.utils.DateUtil;

public class HeartGridViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Display mode read on every bind: only the exact string "on" switches cells to percent mode,
     * and any other value, including the default "off", gives heart mode.
     */
    private String showType = "off";

    public String getShowType() {
        return showType;
    }

    /**
     * Redraws every visible cell straight away, since getView reads showType on each bind.
     */
    public void setShowType(String showType) {
        this.showType = showType;

        notifyDataSetChanged();
    }



    public HeartGridViewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

    }

    /**
     * Starts empty so getCount and getView work before setList is called; setList stores the
     * caller's own list object, and getList hands back that same object.
     */
    private List<HeartBean> list = new ArrayList<>();

    public List<HeartBean> getList() {
        return list;
    }

    /**
     * This does not call notifyDataSetChanged, so the grid shows the new list only after a later
     * refresh such as setShowType.
     */
    public void setList(List<HeartBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells, so the grid shows nothing.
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

    /**
     * Item-count threshold for the grid size: 16 entries or fewer pick the 4x4 resources, and 17
     * or more pick the 5x5 ones; both getView and getViewType compare against it on every bind.
     */
    int size_5x5 = 16;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder may carry a freshly inflated view of the right grid size, so convertView is
        // replaced by the holder's view, which is what getView returns.
        ViewHolder viewholder = getViewType(convertView);
        convertView = viewholder.view;


        final HeartBean temp = list.get(position);


        viewholder.TextView_number.setText(temp.getShowNumber());
        viewholder.TextView_value.setText(temp.getValue());
        viewholder.TextView_user.setText(temp.getUserName());
        // The battery cell carries no text; only the compound drawable chosen below is shown.
        viewholder.TextView_value2.setText("");
        viewholder.TextView_value3.setText(temp.getHeartValue());
        viewholder.TextView_value4.setText(temp.getCalorieValue());


        // Reset first: a recycled cell may still be hidden or recoloured from a previous bind, and
        // the later checks only ever hide these views again.
        viewholder.TextView_value.setVisibility(View.VISIBLE);
        viewholder.TextView_value_pre.setVisibility(View.VISIBLE);
        viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_1));
        // Heart types 1 to 5 map to the lev2 to lev6 background and colour; any other value,
        // including 0, falls to lev1. Each case sets the 4x4 image first and overrides it with the
        // 5x5 image when the list exceeds size_5x5. For example, type 3 in a 20-item list ends
        // with grid_selector_lev4_5x5.
        switch (temp.getHeartType()) {
            case 1:
                viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev2_4x4);
                viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_2));
                viewholder.TextView_value_pre.setTextColor(ContextCompat.getColor(context, R.color.color_lev_2));
                if (getList().size() > size_5x5) {
                    viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev2_5x5);
                }
                break;
            case 2:
                viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev3_4x4);
                viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_3));
                viewholder.TextView_value_pre.setTextColor(ContextCompat.getColor(context, R.color.color_lev_3));
                if (getList().size() > size_5x5) {
                    viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev3_5x5);
                }
                break;
            case 3:
                viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev4_4x4);
                viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_4));
                viewholder.TextView_value_pre.setTextColor(ContextCompat.getColor(context, R.color.color_lev_4));
                if (getList().size() > size_5x5) {
                    viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev4_5x5);
                }
                break;
            case 4:
                viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev5_4x4);
                viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_5));
                viewholder.TextView_value_pre.setTextColor(ContextCompat.getColor(context, R.color.color_lev_5));
                if (getList().size() > size_5x5) {
                    viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev5_5x5);
                }
                break;
            case 5:
                viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev6_4x4);
                viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_6));
                viewholder.TextView_value_pre.setTextColor(ContextCompat.getColor(context, R.color.color_lev_6));
                if (getList().size() > size_5x5) {
                    viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev6_5x5);
                }
                break;
            default:
                viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev1_4x4);
                viewholder.TextView_value.setTextColor(ContextCompat.getColor(context, R.color.color_lev_1));
                viewholder.TextView_value_pre.setTextColor(ContextCompat.getColor(context, R.color.color_lev_1));
                if (getList().size() > size_5x5) {
                    viewholder.ImageView_img.setImageResource(R.drawable.grid_selector_lev1_5x5);
                }
                break;
        }


        // Explicit bounds are needed because setCompoundDrawables draws a drawable with its
        // existing bounds. The 4x4 pair is replaced by the 5x5 pair for lists over size_5x5.
        Drawable drawable_heart = ContextCompat.getDrawable(context, R.drawable.heart_4x4);
        drawable_heart.setBounds(0, 0, drawable_heart.getMinimumWidth(), drawable_heart.getMinimumHeight());
        Drawable drawable_per = ContextCompat.getDrawable(context, R.drawable.per_4x4);
        drawable_per.setBounds(0, 0, drawable_per.getMinimumWidth(), drawable_per.getMinimumHeight());
        if (getList().size() > size_5x5) {
            drawable_heart = ContextCompat.getDrawable(context, R.drawable.heart_5x5);
            drawable_heart.setBounds(0, 0, drawable_heart.getMinimumWidth(), drawable_heart.getMinimumHeight());
            drawable_per = ContextCompat.getDrawable(context, R.drawable.per_5x5);
            drawable_per.setBounds(0, 0, drawable_per.getMinimumWidth(), drawable_per.getMinimumHeight());
        }


        // The boy and girl icons take their bounds from drawable_heart, so they render at the
        // chosen heart icon's size; this depends on the heart block above having run first.
        Drawable drawable_boy = ContextCompat.getDrawable(context, R.drawable.boy_4x4);
        drawable_boy.setBounds(0, 0, drawable_heart.getMinimumWidth(), drawable_heart.getMinimumHeight());
        Drawable drawable_girl = ContextCompat.getDrawable(context, R.drawable.girl_4x4);
        drawable_girl.setBounds(0, 0, drawable_heart.getMinimumWidth(), drawable_heart.getMinimumHeight());
        if (getList().size() > size_5x5) {
            drawable_boy = ContextCompat.getDrawable(context, R.drawable.boy_5x5);
            drawable_boy.setBounds(0, 0, drawable_heart.getMinimumWidth(), drawable_heart.getMinimumHeight());
            drawable_girl = ContextCompat.getDrawable(context, R.drawable.girl_5x5);
            drawable_girl.setBounds(0, 0, drawable_heart.getMinimumWidth(), drawable_heart.getMinimumHeight());
        }

        viewholder.TextView_user.setCompoundDrawables(drawable_boy, null, null, null);
        // The girl icon replaces the boy icon only when getSex() equals the literal "女"; every
        // other value keeps the boy icon. getSex() must not be null here.
        if (temp.getSex().equals("女")) {
            viewholder.TextView_user.setCompoundDrawables(drawable_girl, null, null, null);
        }


        // An empty bar value counts as 100, a full battery. A non-empty value must parse as an
        // int, or parseInt throws NumberFormatException.
        int barValue = 100;
        if (temp.getBarValue().length() > 0) {
            barValue = Integer.parseInt(temp.getBarValue());
        }

        // The battery tests are not exclusive: each passing test overwrites the drawable set
        // before it, so the last one that passes wins. For barValue 60, >0 sets 25, >25 sets 50,
        // >50 sets 75 and >75 fails, leaving the 75 icon. A value of 0 gives the 0 icon, and a
        // negative value passes none, leaving the cell's previous drawable.
        if (getList().size() > size_5x5) {
            Drawable battery_0_5x5 = ContextCompat.getDrawable(context, R.drawable.battery_0_5x5);
            battery_0_5x5.setBounds(0, 0, battery_0_5x5.getMinimumWidth(), battery_0_5x5.getMinimumHeight());
            Drawable battery_25_5x5 = ContextCompat.getDrawable(context, R.drawable.battery_25_5x5);
            battery_25_5x5.setBounds(0, 0, battery_25_5x5.getMinimumWidth(), battery_25_5x5.getMinimumHeight());
            Drawable battery_50_5x5 = ContextCompat.getDrawable(context, R.drawable.battery_50_5x5);
            battery_50_5x5.setBounds(0, 0, battery_50_5x5.getMinimumWidth(), battery_50_5x5.getMinimumHeight());
            Drawable battery_75_5x5 = ContextCompat.getDrawable(context, R.drawable.battery_75_5x5);
            battery_75_5x5.setBounds(0, 0, battery_75_5x5.getMinimumWidth(), battery_75_5x5.getMinimumHeight());
            Drawable battery_100_5x5 = ContextCompat.getDrawable(context, R.drawable.battery_100_5x5);
            battery_100_5x5.setBounds(0, 0, battery_100_5x5.getMinimumWidth(), battery_100_5x5.getMinimumHeight());
            if (barValue == 0) {
                viewholder.TextView_value2.setCompoundDrawables(battery_0_5x5, null, null, null);
            }

            if (barValue > 0) {
                viewholder.TextView_value2.setCompoundDrawables(battery_25_5x5, null, null, null);
            }
            if (barValue > 25) {
                viewholder.TextView_value2.setCompoundDrawables(battery_50_5x5, null, null, null);
            }
            if (barValue > 50) {
                viewholder.TextView_value2.setCompoundDrawables(battery_75_5x5, null, null, null);
            }
            if (barValue > 75) {
                viewholder.TextView_value2.setCompoundDrawables(battery_100_5x5, null, null, null);
            }
        } else {
            // Same overwrite ladder as the 5x5 branch, using the 4x4 battery drawables.
            Drawable battery_0_4x4 = ContextCompat.getDrawable(context, R.drawable.battery_0_4x4);
            battery_0_4x4.setBounds(0, 0, battery_0_4x4.getMinimumWidth(), battery_0_4x4.getMinimumHeight());
            Drawable battery_25_4x4 = ContextCompat.getDrawable(context, R.drawable.battery_25_4x4);
            battery_25_4x4.setBounds(0, 0, battery_25_4x4.getMinimumWidth(), battery_25_4x4.getMinimumHeight());
            Drawable battery_50_4x4 = ContextCompat.getDrawable(context, R.drawable.battery_50_4x4);
            battery_50_4x4.setBounds(0, 0, battery_50_4x4.getMinimumWidth(), battery_50_4x4.getMinimumHeight());
            Drawable battery_75_4x4 = ContextCompat.getDrawable(context, R.drawable.battery_75_4x4);
            battery_75_4x4.setBounds(0, 0, battery_75_4x4.getMinimumWidth(), battery_75_4x4.getMinimumHeight());
            Drawable battery_100_4x4 = ContextCompat.getDrawable(context, R.drawable.battery_100_4x4);
            battery_100_4x4.setBounds(0, 0, battery_100_4x4.getMinimumWidth(), battery_100_4x4.getMinimumHeight());
            if (barValue == 0) {
                viewholder.TextView_value2.setCompoundDrawables(battery_0_4x4, null, null, null);
            }

            if (barValue > 0) {
                viewholder.TextView_value2.setCompoundDrawables(battery_25_4x4, null, null, null);
            }
            if (barValue > 25) {
                viewholder.TextView_value2.setCompoundDrawables(battery_50_4x4, null, null, null);
            }
            if (barValue > 50) {
                viewholder.TextView_value2.setCompoundDrawables(battery_75_4x4, null, null, null);
            }
            if (barValue > 75) {
                viewholder.TextView_value2.setCompoundDrawables(battery_100_4x4, null, null, null);
            }
        }

        // Heart mode keeps the heart icon and the heart value written earlier. Percent mode swaps
        // in the percent icon, moves the heart value into TextView_value and writes the value with
        // a percent sign into TextView_value3.
        viewholder.TextView_value3.setCompoundDrawables(drawable_heart, null, null, null);
        if (showType.equals("on")) {
            viewholder.TextView_value3.setCompoundDrawables(drawable_per, null, null, null);

            viewholder.TextView_value.setText(temp.getHeartValue());

            String per = "";
            // An empty value yields an empty string rather than a lone "%"; for example "85"
            // becomes "85%".
            if (temp.getValue().length() > 0) {
                per = temp.getValue() + "%";
            }
            viewholder.TextView_value3.setText(per);

            viewholder.TextView_value_pre.setVisibility(View.GONE);
        } else {
            if (viewholder.TextView_value.getText().length() > 2) {
            }
        }


        // This must run after the mode switch because it tests TextView_value's final text: empty
        // text hides the value and its prefix and shows the connect image instead.
        viewholder.ImageView_connect.setVisibility(View.INVISIBLE);
        if (viewholder.TextView_value.getText().length() == 0) {
            viewholder.TextView_value.setVisibility(View.GONE);
            viewholder.TextView_value_pre.setVisibility(View.GONE);
            viewholder.ImageView_connect.setVisibility(View.VISIBLE);
        }

        long nowTime = new Date().getTime();
        // The entry's time string is turned into a Date by DateUtil.strToDateLong, and both times
        // are compared in milliseconds.
        long dataTime = DateUtil.strToDateLong(temp.getTime()).getTime();
        //2分钟没心跳
        if ((nowTime - dataTime) > 2 * 60 * 1000) {
            // A reading older than 120000 ms is treated like an empty value. For example, a time 3
            // minutes old gives a gap of 180000, so the connect image shows.
            viewholder.TextView_value.setVisibility(View.GONE);
            viewholder.TextView_value_pre.setVisibility(View.GONE);
            viewholder.ImageView_connect.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    /**
     * Reuses convertView only when its holder type matches the current grid size: 0 for 4x4, up to
     * size_5x5 items, and 1 for 5x5 above that. Otherwise it inflates the matching layout, so
     * cells recycled from before the list crossed the threshold are rebuilt. changeSet marks a new
     * view whose child views still need looking up.
     */
    private ViewHolder getViewType(View convertView) {
        ViewHolder viewholder;
        int size = getList().size();
        boolean changeSet = false;
        if (convertView == null) {
            viewholder = new ViewHolder();
            if (size <= size_5x5) {
                //4*4
                convertView = inflater.inflate(R.layout.adapter_main_grid_4x4, null);
                viewholder.type = 0;
            } else {
                //5*5
                convertView = inflater.inflate(R.layout.adapter_main_grid_5x5, null);
                viewholder.type = 1;
            }
            viewholder.view = convertView;
            changeSet = true;
        } else {
            // The cast relies on every recycled view having been tagged with a holder, which the
            // changeSet block below does for each view this method inflates.
            viewholder = (ViewHolder) convertView.getTag();
            if (size <= size_5x5) {
                //4*4
                if (viewholder.type != 0) {
                    viewholder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.adapter_main_grid_4x4, null);
                    changeSet = true;
                    viewholder.type = 0;
                    viewholder.view = convertView;
                }
            } else {
                //5*5
                if (viewholder.type != 1) {
                    viewholder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.adapter_main_grid_5x5, null);
                    changeSet = true;
                    viewholder.type = 1;
                    viewholder.view = convertView;
                }
            }
        }

        // Child lookups run only for new views; a reused view keeps the holder stored in its tag,
        // which avoids repeated findViewById calls.
        if (changeSet) {
            viewholder.ImageView_img = (ImageView) convertView.findViewById(R.id.ImageView_img);
            viewholder.TextView_number = (TextView) convertView.findViewById(R.id.TextView_number);
            viewholder.TextView_value = (TextView) convertView.findViewById(R.id.TextView_value);
            viewholder.TextView_user = (TextView) convertView.findViewById(R.id.TextView_user);
            viewholder.TextView_value2 = (TextView) convertView.findViewById(R.id.TextView_value2);
            viewholder.TextView_value3 = (TextView) convertView.findViewById(R.id.TextView_value3);
            viewholder.TextView_value4 = (TextView) convertView.findViewById(R.id.TextView_value4);

            viewholder.ImageView_connect = (ImageView) convertView.findViewById(R.id.ImageView_connect);
            viewholder.TextView_value_pre = (TextView) convertView.findViewById(R.id.TextView_value_pre);


            convertView.setTag(viewholder);
        }

        return viewholder;
    }


    /**
     * Caches one cell's child views. view is the cell root that getView returns, and type records
     * which layout was inflated: 0 for 4x4 and 1 for 5x5.
     */
    class ViewHolder {
        View view;
        ImageView ImageView_img, ImageView_connect;
        TextView TextView_number, TextView_value, TextView_user, TextView_value2, TextView_value3, TextView_value4, TextView_value_pre;
        int type = 0;
    }

}
