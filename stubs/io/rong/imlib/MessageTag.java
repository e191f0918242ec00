// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): the message type tag.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** value: the object name ("RC:TxtMsg"); flag: NONE, ISPERSISTED or ISCOUNTED (persisted and counted as unread). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    int NONE = 0;
    int ISPERSISTED = 1;
    int ISCOUNTED = 3;

    String value();

    int flag() default ISCOUNTED;
}
