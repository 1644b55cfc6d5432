/*
 * Opens the package selection list (pmm_packageselection) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 套餐选配（pmm_packageselection）：按菜单的页签打开其列表
 */
public class MalPackageSelectionService extends MalDefaultService {

    public MalPackageSelectionService() {
        super("pmm_packageselection", null);
    }
}
