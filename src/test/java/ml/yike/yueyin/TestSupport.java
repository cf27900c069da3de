package ml.yike.yueyin;

import java.lang.reflect.Field;

import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.receiver.PlayerManagerReceiver;
import ml.yike.yueyin.yz.TdTz;

/**
 * Robolectric gives each test a new Application but keeps static fields: the singletons are
 * dropped so that each test starts as the app does.
 */
public class TestSupport {

    public static void reset() throws Exception {
        TdTz.getInstance().stopMonitor();
        setStatic(TdTz.class, "instance", null);
        setStatic(DBManager.class, "instance", null);
        PlayerManagerReceiver.status = 0;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
