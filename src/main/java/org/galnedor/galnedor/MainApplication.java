/*
 * Keeps process-wide state that the screens share: the signed-in account, the DataManager with the
 * loaded data, and the book and story category lists for the side menu. It also sets up Universal
 * Image Loader once for the process.
 */
package org.galnedor.galnedor;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.model.SubMenuModel;
import org.galnedor.galnedor.app.service.DataManager;

/** Holds the signed-in account, the loaded data and the side menus' categories. */
public class MainApplication extends Application {
    private AccountModel accountModel;
    private DataManager dataManager;
    /**
     * Both lists start empty, so their getters answer an empty list rather than null until a
     * setter replaces them.
     */
    private List<SubMenuModel> listSubMenuBook = new ArrayList<>();
    private List<SubMenuModel> listSubMenuStory = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so the loader is ready before any screen
        // asks it for an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public boolean isLogin() {
        // Being logged in means only that an account is held; passing null to setAccountModel logs
        // out.
        return accountModel != null;
    }

    public AccountModel getAccountModel() {
        return accountModel;
    }

    public void setAccountModel(AccountModel accountModel) {
        this.accountModel = accountModel;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public List<SubMenuModel> getListSubMenuBook() {
        return listSubMenuBook;
    }

    public void setListSubMenuBook(List<SubMenuModel> listSubMenuBook) {
        this.listSubMenuBook = listSubMenuBook;
    }

    public List<SubMenuModel> getListSubMenuStory() {
        return listSubMenuStory;
    }

    public void setListSubMenuStory(List<SubMenuModel> listSubMenuStory) {
        this.listSubMenuStory = listSubMenuStory;
    }
}
