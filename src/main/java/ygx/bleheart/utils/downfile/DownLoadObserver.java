package ygx.bleheart.utils.downfile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Receives the events of one download, always on the main thread: onNext for each progress step,
 * then either onComplete once the whole file is written or onError. A cancelled download reports
 * nothing more.
 */
public class DownLoadObserver {

    /**
     * The last state passed to onNext; subclasses read it in onComplete. DownloadManager always
     * calls onNext before onComplete, so it is set by then.
     */
    protected DownloadInfo downloadInfo;

    public void onNext(DownloadInfo value) {
        this.downloadInfo = value;
    }

    public void onComplete() {
    }

    /**
     * The request failed or the file could not be written. The part written so far stays, and the
     * next download of the same URL resumes from it.
     */
    public void onError(Throwable e) {
    }

    /**
     * A plain dialog: a title, the caller's view, and a positive and a negative button. A button
     * is shown only when it has a text. Each listener gets the Button itself as v. Back and taps
     * outside do not close it; the caller closes it with dismiss().
     */
    public static class HDialogBuilder {

        private Context context;
        private Dialog dialog;
        private View customView;
        private String title = "";
        private String pBtnText = "";
        private String nBtnText = "";
        private View.OnClickListener pBtnClickListener;
        private View.OnClickListener nBtnClickListener;

        public HDialogBuilder(Context context) {
            this.context = context;
        }

        public HDialogBuilder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public HDialogBuilder title(String title) {
            this.title = title;
            return this;
        }

        public HDialogBuilder pBtnText(String pBtnText) {
            this.pBtnText = pBtnText;
            return this;
        }

        public HDialogBuilder pBtnClickListener(View.OnClickListener pBtnClickListener) {
            this.pBtnClickListener = pBtnClickListener;
            return this;
        }

        public HDialogBuilder nBtnText(String nBtnText) {
            this.nBtnText = nBtnText;
            return this;
        }

        public HDialogBuilder nBtnClickListener(View.OnClickListener nBtnClickListener) {
            this.nBtnClickListener = nBtnClickListener;
            return this;
        }

        /**
         * Builds the dialog from what was set so far, the first time only, and shows it.
         */
        public HDialogBuilder show() {
            if (dialog == null) {
                dialog = build();
            }
            dialog.show();
            return this;
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        private Dialog build() {
            int padding = dip(16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            root.setBackgroundColor(Color.WHITE);
            root.setMinimumWidth(dip(280));

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(18);
            titleView.setPadding(0, 0, 0, padding);
            root.addView(titleView);

            if (customView != null) {
                if (customView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                }
                root.addView(customView);
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, padding, 0, 0);
            buttons.addView(button(nBtnText, nBtnClickListener));
            buttons.addView(button(pBtnText, pBtnClickListener));
            root.addView(buttons);

            Dialog result = new Dialog(context);
            result.requestWindowFeature(Window.FEATURE_NO_TITLE);
            result.setContentView(root);
            result.setCancelable(false);
            result.setCanceledOnTouchOutside(false);
            return result;
        }

        private Button button(String text, View.OnClickListener listener) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(listener);
            button.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            return button;
        }

        private int dip(float dp) {
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
