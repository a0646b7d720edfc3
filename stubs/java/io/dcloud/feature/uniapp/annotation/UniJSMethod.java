/*
 * Stand-in for the uni-app host's annotation (io.dcloud.feature.uniapp, shipped only in the
 * uni-app offline SDK, not served by a registry): marks the module methods that JS may call.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {

    /**
     * Whether the host calls the method on the UI thread.
     */
    boolean uiThread() default true;
}
