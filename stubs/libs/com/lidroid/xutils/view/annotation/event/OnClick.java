/* Stand-in for xUtils 2's OnClick: a small working replacement written for this app. */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method, taking one View, becomes the click listener of the views with these ids. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
    /**
     * Has no parentId, unlike xUtils 2's OnClick, which can look the ids up inside parent views.
     */
    int[] value();
}
