package jp.calrania;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * jp.calrania.R is written by hand with fixed ids; res/values/public.xml pins them, so the R that
 * aapt makes for the app must carry the same number for every name.
 */
public class RIdsTest {

    @Test
    public void everyFixedIdMatchesTheGeneratedOne() throws Exception {
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            Class<?> generated = Class.forName("com.dradania.gmixapp.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(),
                        field.getInt(null), generated.getField(field.getName()).getInt(null));
                checked++;
            }
        }
        assertEquals(72, checked);
    }
}
