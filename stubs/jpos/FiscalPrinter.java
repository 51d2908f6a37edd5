package jpos;

import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;

/**
 * Stand-in for the JavaPOS FiscalPrinter device control (jpos.FiscalPrinter, artifact
 * javapos-controls), which no registry serves; the rest of jpos.* is the served javapos-contracts
 * and javapos-config-loader. Only the constructor is called by the app (MainActivity.findKkm):
 * the fiscal printer stand-in (com.obnolor.fiscalprinter.ObnolorFiscalPrinter) keeps here the
 * JavaPOS life cycle of the device: open (the logical name must be an entry of the JavaPOS
 * configuration, jpos.xml, as loaded by JposServiceLoader), claim, enable, release, close.
 * Out-of-order steps throw JposException with the JavaPOS error codes. No service is loaded.
 */
public class FiscalPrinter {

    private int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed;
    private boolean deviceEnabled;

    public FiscalPrinter() {
    }

    public int getState() {
        return state;
    }

    public void open(String logicalDeviceName) throws JposException {
        if (state != JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is already open");
        }
        JposServiceManager manager = JposServiceLoader.getManager();
        JposEntryRegistry registry = manager == null ? null : manager.getEntryRegistry();
        if (registry == null || !registry.hasJposEntry(logicalDeviceName)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "No JavaPOS entry for the logical name " + logicalDeviceName);
        }
        state = JposConst.JPOS_S_IDLE;
    }

    /**
     * The timeout is ignored and the claim always succeeds on an open device, unlike JavaPOS,
     * where the service waits up to the timeout for another holder and throws JPOS_E_TIMEOUT.
     */
    public void claim(int timeout) throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        claimed = true;
    }

    /**
     * This never throws here, even when closed, unlike a JavaPOS control, which throws
     * JPOS_E_CLOSED for this property before open.
     */
    public boolean getClaimed() {
        return claimed;
    }

    public void release() throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        deviceEnabled = false;
        claimed = false;
    }

    public boolean getDeviceEnabled() {
        return deviceEnabled;
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        deviceEnabled = enabled;
    }

    public void close() throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        }
        deviceEnabled = false;
        claimed = false;
        state = JposConst.JPOS_S_CLOSED;
    }
}
