package com.zenranix.jiakao.android.kemu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** The committed R classes hard-code numbers: each resource they name must have that number. */
public class ResourceNumbersTest {

    /**
     * Compares only static int fields; int[] fields are skipped, and so is any type or field that
     * the generated R lacks.
     */
    @Test
    public void committedNumbersMatchTheGeneratedR() throws Exception {
        int compared = 0;
        for (Class<?> committed : new Class<?>[] { cn.callalin.android.common.R.class,
                cn.callalin.weibo.R.class, cn.callalin.android.common.ui.R.class }) {
            for (Class<?> type : committed.getDeclaredClasses()) {
                Class<?> generated;
                try {
                    generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
                } catch (ClassNotFoundException noSuchType) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                        continue;
                    }
                    Field made;
                    try {
                        made = generated.getField(field.getName());
                    } catch (NoSuchFieldException notWritten) {
                        continue;
                    }
                    assertEquals(committed.getName() + "." + type.getSimpleName() + "." + field.getName(),
                            field.getInt(null), made.getInt(null));
                    compared++;
                }
            }
        }
        // Fails if every lookup was skipped, so the test cannot pass without comparing at least
        // one number.
        assertTrue(compared > 0);
    }
}
