package kd.bos.entity.datamodel.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to the packing of grid rows for the client.
 */
public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
