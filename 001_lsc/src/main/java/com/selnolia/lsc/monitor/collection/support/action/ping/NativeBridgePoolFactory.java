/*
 * Supplies Windows native bridges to an Apache Commons pool: each pooled object is initialized
 * when the pool creates it and destroyed when the pool discards it.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.icmp4j.platform.NativeBridge;
import org.icmp4j.platform.windows.WindowsNativeBridge;

public class NativeBridgePoolFactory extends BasePoolableObjectFactory {

    @Override
    public Object makeObject() throws Exception {
        NativeBridge nativeBridge = new WindowsNativeBridge();
        nativeBridge.initialize();
        return nativeBridge;
    }

    @Override
    public void destroyObject(Object obj) throws Exception {
        ((NativeBridge) obj).destroy();
    }

}
