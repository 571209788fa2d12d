/*
 * Hosts a share screen: the first onStart inflates the subclass's layout into a main area; each
 * onStart sizes that area and a background image once the frame has a measured height. onResume
 * checks storage permission each time; without it the share button is hidden and a prompt whose
 * buttons open system settings is shown. Sharing hides some content, captures the body view as an
 * image through SShare, and shows the content again. For one channel with the zh-cn language, a
 * longer fixed permission message is also shown.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.android.SSysMenu;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;

public abstract class SShareActivityBase extends SActivityBase {
    private static final String TAG = "SShareActivityBase";
    private static final boolean DEBUG = false;
    private static final int BOTTOM_HEIGHT_DP = 60;

    /**
     * True while onStart waits for the frame to be laid out; it makes the layout listener run
     * setupViews only once.
     */
    private boolean mLayoutPending = false;

    /**
     * Does nothing when either argument is null.
     */
    public static void startActivityForResult(SActivityBase activity, Intent intent) {
        if (activity != null && intent != null) {
            activity.startActivityForResult(intent, null);
        }
    }

    /**
     * Stretches the main area so that it and a bottom strip fill the frame, and gives the
     * background image the same height. Example: frame 2000 px, main 1200 px, bottom 60 dp = 180
     * px at density 3; 1200 + 180 < 2000, so main becomes 1820 px. A main area already that tall
     * keeps its height.
     */
    private void setupViews() {
        View layoutFrame = findViewById(R.id.slib_sha_lay_frame);
        LinearLayout layoutMain = findViewById(R.id.slib_sha_lay_main);
        ImageView ivBg = findViewById(R.id.slib_sha_iv_bg);

        int frameH = layoutFrame.getHeight();

        int mainH = layoutMain.getHeight();

        int bottomH = SScreen.dp2Px(BOTTOM_HEIGHT_DP);

        int newMainH = mainH;
        if (mainH + bottomH < frameH) {
            ViewGroup.LayoutParams lp = layoutMain.getLayoutParams();
            lp.height = newMainH = frameH - bottomH;
            layoutMain.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams lp = ivBg.getLayoutParams();
        lp.height = newMainH;
        ivBg.setLayoutParams(lp);

        updateBg(ivBg);
    }

    public int getLayoutRes() {
        return R.layout.slib_include_share;
    }

    /**
     * Empty hook: subclasses may override it to draw into the background after it has been sized.
     */
    public void updateBg(ImageView bg) {
        //to implement my bg
    }

    public String getInfoString() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_share);

        View back = findViewById(R.id.slib_sha_sib_back);
        back.setOnClickListener(l -> finish());

        View share = findViewById(R.id.slib_sha_stb_share);
        share.setOnClickListener(l -> share());

        View layPermission0 = findViewById(R.id.slib_sha_lay_need_permission0);
        // Both permission text views get the same message; the second panel is visible only in
        // this case.
        if (SAppInfo.getChannel(this).equals("Huawei") && SAppInfo.getLang().equals("zh-cn")) {
            String msg = "需要开启存储权限（安卓13及以上称为照片与视频权限）才能将用于分享的内容制作成图片保存到系统相册，然后才能通过您所选择的分享途径发送对方。若不开启这个权限无法完成分享功能。去开启吗？";
            TextView tvNeedPermission = findViewById(R.id.slib_sha_tv_need_permission);
            tvNeedPermission.setText(msg);
            tvNeedPermission = findViewById(R.id.slib_sha_tv_need_permission0);
            tvNeedPermission.setText(msg);
            layPermission0.setVisibility(View.VISIBLE);
        } else {
            layPermission0.setVisibility(View.GONE);
        }
    }

    public void update() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    @Override
    public void onResume() {
        super.onResume();

        View share = findViewById(R.id.slib_sha_stb_share);
        View layPermission = findViewById(R.id.slib_sha_lay_need_permission);
        View yes = findViewById(R.id.slib_sha_stb_ans_yes);
        // Both yes buttons open the system settings so the user can grant the permission there.
        yes.setOnClickListener(l -> SSysMenu.open(this));
        yes = findViewById(R.id.slib_sha_stb_ans_yes0);
        yes.setOnClickListener(l -> SSysMenu.open(this));

        // Checked on each resume so that a permission granted in settings takes effect when the
        // user returns.
        SAppInfo.updateStoragePermission(this);
        if (SAppInfo.hasStoragePermission()) {
            layPermission.setVisibility(View.INVISIBLE);
            share.setVisibility(View.VISIBLE);
        } else {
            layPermission.setVisibility(View.VISIBLE);
            share.setVisibility(View.INVISIBLE);
        }

        TextView tvInfo = findViewById(R.id.slib_sha_tv_info);
        tvInfo.setText(getInfoString());
    }

    @Override
    public void onStart() {
        super.onStart();

        View layoutFrame = findViewById(R.id.slib_sha_lay_frame);
        LinearLayout layoutMain = findViewById(R.id.slib_sha_lay_main);

        // Inflates the subclass layout into the main area on the first start, then lets the
        // subclass fill it through update on each start.
        if (layoutMain.getChildCount() == 0) View.inflate(this, getLayoutRes(), layoutMain);
        update();

        // A zero height means the frame has not been laid out yet, so sizing waits for the first
        // layout that gives it a height.
        if (layoutFrame.getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
            layoutFrame.addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (mLayoutPending && layoutFrame.getHeight() > 0) {
                            mLayoutPending = false;
                            setupViews();
                        }
                    }
            );
        }
    }

    public abstract void showAfterShare();

    public abstract void hideBeforeShare();

    /**
     * The subclass hides content before the capture and shows it again after, so that content is
     * left out of the shared image.
     */
    public void share() {
        hideBeforeShare();
        View layoutBody = findViewById(R.id.slib_sha_lay_body);
        SShare.shareViewAsImage(this, getString(R.string.slib_share_image_title), layoutBody);
        showAfterShare();
    }

    private static void log(String text) {
    }
}
