/*
 * Drives the side navigation drawer. It builds a fixed list of nine menu entries and routes each
 * tap by its title, either to a new root fragment or to an outside intent for email, share or the
 * donate link. Its header shows either the signed-in account or a login prompt. Account state
 * comes from mApplication and is refreshed on resume and on every CustomerListenerManager
 * broadcast; this fragment both receives those broadcasts and sends them after an avatar upload or
 * a logout. The exit label doubles as the login flag, since doExit reads it to choose between
 * logging out and closing the activity.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.model.ImageObj;
import org.galnedor.galnedor.app.model.SlideMenuModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.CustomerListener;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.app.util.ImageUtil;
import org.galnedor.galnedor.app.view.adapter.SlideMenuAdapter;
import org.galnedor.galnedor.std.util.STDIntentUtils;

@EFragment(R.layout.screen_sliding_menu)
public class SlideMenuScreen extends FragmentScreen implements CustomerListener {
    @ViewById(R.id.lvnSlidingMenu)
    ListView lvnSlidingMenu;

    @ViewById(R.id.imageViewUserAvatar)
    ImageView imageViewUserAvatar;

    @ViewById(R.id.tvnEmail)
    TextView tvnEmail;

    @ViewById(R.id.tvnExit)
    TextView tvnExit;

    @ViewById(R.id.linearLayoutUserInfo)
    LinearLayout linearLayoutUserInfo;

    @ViewById(R.id.linearLogin)
    LinearLayout linearLogin;

    @Pref
    SettingPrefs_ settingPrefs;

    /**
     * The adapter and the list are created in setupUI, so setFocusMenu must not run before the
     * views are set up.
     */
    SlideMenuAdapter mAdapter;
    List<SlideMenuModel> slideMenuModels;

    /**
     * Copied from the account in updateAccountLogin and reset to false in setupUI; doExit picks
     * its logout path from the stored preference, not from this flag.
     */
    boolean isLoginAsFacebook;
    @AfterViews
    void setupUI() {
        // Entries are matched by their title text in switchScreen, not by index. A tap at position
        // 3 reads the purchase-history title and opens that screen, so list order only sets the
        // drawn order.
        slideMenuModels = new ArrayList<>();
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_home), R.drawable.ic_home));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_book), R.drawable.ic_sach));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_story), R.drawable.ic_truyen));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_purchase_history), R.drawable.ic_purchase_history));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_info), R.drawable.ic_ve_chung_toi));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_contact), R.drawable.ic_menu_email));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_condition), R.drawable.ic_dieu_kien));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_share), R.drawable.ic_chia_se));
        slideMenuModels.add(new SlideMenuModel(getString(R.string.menu_donate), R.drawable.ic_danh_gia));

        mAdapter = new SlideMenuAdapter(mContext, slideMenuModels);
        lvnSlidingMenu.setAdapter(mAdapter);
        lvnSlidingMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchScreen(slideMenuModels.get(position).title);
            }
        });

        // The user block starts hidden until onResume fills it from the current account.
        linearLayoutUserInfo.setVisibility(View.GONE);
        isLoginAsFacebook = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is refreshed from the current account before subscribing, so changes made
        // while paused show up on return; the subscription lasts until onDestroy.
        onCustomerInfoChanged(mApplication.getAccountModel());
        CustomerListenerManager.getInstance().subscribeCustomerChanged(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CustomerListenerManager.getInstance().unSubscribeCustomerChanged(this);
    }

    @Override
    public void onPremiumChanged(AccountModel customerModel) {

    }

    @Override
    public void onCustomerInfoChanged(AccountModel customerModel) {
        // The passed model is not used; login status and the account are both read from
        // mApplication.
        if(mApplication.isLogin()){
            updateAccountLogin(mApplication.getAccountModel());
        }
        else{
            updateAccountUnLogin();
        }
    }

    /**
     * Compares the title case-insensitively with each menu string in turn. Fragment targets clear
     * the back stack and are pushed as the new root. Contact leaves fragment null, and share and
     * donate return early, so those three start an activity without changing screens.
     * my_account_title is not in the menu list and is reached only through doChangePass; any
     * unmatched title falls back to the home screen.
     */
    void switchScreen(String title) {
        Fragment fragment = null;
        if(title.equalsIgnoreCase(getString(R.string.menu_home))){
            fragment = new HomeScreen_();
        }
        else if (title.equalsIgnoreCase(getString(R.string.menu_book))) {
            fragment = new BookScreen_();
        }
        else if (title.equalsIgnoreCase(getString(R.string.menu_story))) {
            fragment = new StoryScreen_();
        }
        // Lich su mua sach
        else if (title.equalsIgnoreCase(getString(R.string.menu_purchase_history))) {
            fragment = PurchasedBooksScreen.newInstance();
        }
        else if (title.equalsIgnoreCase(getString(R.string.menu_info))) {
            fragment = PremiumLicensesScreen.newInstance();
        }
        else if(title.equalsIgnoreCase(getString(R.string.menu_contact))){
            // ACTION_SENDTO with a mailto Uri limits the chooser to email apps, with the contact
            // address filled in.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getString(R.string.email_contact), null));
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
        else if (title.equalsIgnoreCase(getString(R.string.menu_condition))) {
            fragment = new ConditionScreen_();
        }
        else if (title.equalsIgnoreCase(getString(R.string.menu_share))) {
            Intent intent = STDIntentUtils.shareText(getString(R.string.app_name), AppConstant.URL_STORE_SHARE);
            startActivity(intent);
            return;
        }
        else if (title.equalsIgnoreCase(getString(R.string.menu_donate))) {
            startActivity(STDIntentUtils.openLink(AppConstant.URL_DONATE));
            return;
        }
        else if (title.equalsIgnoreCase(getString(R.string.my_account_title))) {
            fragment = ProfileScreen.newInstance();
        }
        else {
            fragment = new HomeScreen_();
        }

        if (fragment != null) {
            mContext.clearAllPreviousFragment();
            mContext.pushFragment(fragment, false, true);
            mContext.onOpenSlidingMenu();
        }
    }

    /**
     * Sets isActived on each entry whose title matches case-insensitively and clears it on all
     * others, then redraws. A title with no match leaves every entry inactive.
     */
    public void setFocusMenu(String title) {
        for (SlideMenuModel slideMenuModel : slideMenuModels) {
            if(slideMenuModel.title.equalsIgnoreCase(title)) {
                slideMenuModel.isActived = true;
            }
            else {
                slideMenuModel.isActived = false;
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    //region Account login
    private void updateAccountLogin(AccountModel accountModel) {
        // A null account leaves the header as it was, without switching to the unlogged views.
        if (accountModel != null) {
            linearLogin.setVisibility(View.GONE);
            linearLayoutUserInfo.setVisibility(View.VISIBLE);
            tvnEmail.setText(accountModel.email);
            isLoginAsFacebook = accountModel.isLoginAsFacebook;
            String urlAvata = accountModel.urlAvata;
            // The placeholder shows while loading, and the same image replaces a failed load.
            Picasso.with(mContext).load(urlAvata).placeholder(R.drawable.img_avatar).error(R.drawable.img_avatar).into(imageViewUserAvatar);
            // doExit checks for this label text to know that the user is signed in.
            tvnExit.setText(getString(R.string.menu_logout));
        }
    }

    private void updateAccountUnLogin() {
        linearLogin.setVisibility(View.VISIBLE);
        linearLayoutUserInfo.setVisibility(View.GONE);
        tvnEmail.setText(getString(R.string.slidemenu_unlogin_tvnEmail));
        // Switching the label to the exit string makes doExit close the activity instead of
        // logging out.
        tvnExit.setText(getString(R.string.menu_exit));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from the request started in doChooseAvatar is handled; a
        // cancelled pick is ignored.
        if (requestCode == AppConstant.REQUEST_ALBUM_PIC && resultCode == Activity.RESULT_OK) {
            ImageObj imageObj = ImageUtil.getOutputMediaFile(mContext, data.getData());
            changeAvatar(imageObj);
        }
    }

    /**
     * Uploads the picked image for the current account id; a null image does nothing. Loading is
     * hidden on error, on success, and when the request call throws. A non-empty returned URL is
     * stored on the shared account model and broadcast, which brings onCustomerInfoChanged back
     * here to reload the avatar; an empty URL leaves the old avatar.
     */
    void changeAvatar(ImageObj imageObj) {
        if(imageObj != null){
            try {
                mContext.showLoading("Updating avatar...");
                mRPC.requestUpdateAvatar(mApplication.getAccountModel().id, imageObj, new RPCListener() {
                    @Override
                    public void onError(int code, String error) {
                        mContext.hideLoading();
                    }

                    @Override
                    public void onSuccess(Object object) {
                        mContext.hideLoading();
                        String urlAvatar = (String) object;
                        if (!TextUtils.isEmpty(urlAvatar)) {
                            mApplication.getAccountModel().urlAvata = urlAvatar;
                            // Thong bao avatar thay doi
                            CustomerListenerManager.getInstance().onCustomerInfoChanged(mApplication.getAccountModel());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                mContext.hideLoading();
            }
        }
    }

    //endregion

    //region Event handle
    @Click(R.id.imageViewUserAvatar)
    void doChooseAvatar() {
        // The picker opens only when verifyStoragePermissions returns true; otherwise the tap does
        // nothing here.
        if(ImageUtil.verifyStoragePermissions(getActivity())) {
            Intent intent = STDIntentUtils.pickImage();
            startActivityForResult(intent, AppConstant.REQUEST_ALBUM_PIC);
        }
    }

    @Click(R.id.tvnExit)
    void doExit() {
        // The label set by updateAccountLogin or updateAccountUnLogin decides the branch: logout
        // text means signed in, and any other text closes the activity.
        if (tvnExit.getText().toString().equalsIgnoreCase(getString(R.string.menu_logout))) {
            // The stored stateLogin string must name a LOGIN_TYPE constant, because valueOf
            // accepts only exact constant names.
            AppEnum.LOGIN_TYPE loginType = AppEnum.LOGIN_TYPE.valueOf(settingPrefs.stateLogin().get());
            switch (loginType) {
                case FACEBOOK:
                    // Facebook logout clears its preferences and shows the login screen inside the
                    // logout callback rather than here.
                    logoutFacebook();
                    break;
                case SYSTEM:
                    settingPrefs.edit().username().put("").password().put("").stateLogin().put(AppEnum.LOGIN_TYPE.NOT_LOGIN.toString()).apply();
                    switchLogin();
                    break;
                default:
                    // Any other type clears the system credentials and the Facebook token
                    // together.
                    settingPrefs.edit().username().put("").password().put("").accessTokenFacebook().put("").stateLogin().put(AppEnum.LOGIN_TYPE.NOT_LOGIN.toString()).apply();
                    switchLogin();
                    break;
            }

            // For every login type the account is cleared and null is broadcast to all
            // subscribers, including this fragment.
            mApplication.setAccountModel(null);
            CustomerListenerManager.getInstance().onCustomerInfoChanged(null);
        }
        else {
            mContext.finish();
        }
    }

    @Click(R.id.linearLogin)
    void doLogin() {
        switchLogin();
    }

    @Click(R.id.tvnChangePass)
    void doChangePass() {
        switchScreen(getString(R.string.my_account_title));
    }
    //endregion

    //region Util for views
    void logoutFacebook() {
        OnLogoutListener onLogoutListener = new OnLogoutListener() {
            @Override
            public void onLogout() {
                settingPrefs.edit().accessTokenFacebook().put("").stateLogin().put(AppEnum.LOGIN_TYPE.NOT_LOGIN.toString()).apply();
                hideLoading();
                switchLogin();
            }
        };
        SimpleFacebook.getInstance(mContext).logout(onLogoutListener);
    }

    /**
     * Disables the sliding menu and pushes the login screen after clearing previous fragments. It
     * is used by doLogin and by every logout path.
     */
    void switchLogin() {
        mContext.onOpenSlidingMenu();
        mContext.clearAllPreviousFragment();
        mContext.enableSlideMenu(false);
        mContext.pushFragment(new LoginScreen_(), true, true);
    }
    //endregion
}
