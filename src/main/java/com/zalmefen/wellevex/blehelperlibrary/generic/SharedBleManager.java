/*
 * Operations offered to callers: read and write of a characteristic by UUID string, a notification
 * toggle, two data sends, and a mode query.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

public interface SharedBleManager {

    void read_characteristic(final String uuid);

    void write_characteristic(byte[] data, final String uuid);

    void enable_data_notifications(boolean enable);

    void send_uart_data(byte[] data);

    void send_session_data_uart(byte[] data);

    boolean isMpidEnabled();
}
