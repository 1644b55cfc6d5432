/*
 * Opens the address list (mal_address) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 收货地址（mal_address）：按菜单的页签打开其列表
 */
public class MalAddressService extends MalDefaultService {

    public MalAddressService() {
        super("mal_address", null);
    }
}
