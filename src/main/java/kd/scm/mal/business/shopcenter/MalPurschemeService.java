/*
 * Opens the purchase scheme list (mal_purscheme) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 采购方案（mal_purscheme）：按菜单的页签打开其列表
 */
public class MalPurschemeService extends MalDefaultService {

    public MalPurschemeService() {
        super("mal_purscheme", null);
    }
}
