package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * ORM 工具类
 */
public class ORMUtil {

    private ORMUtil() {
    }

    /**
     * 按类型新建数据对象（如单据体的一行），属性取默认值
     */
    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
