/*
 * Declares a runtime-retained annotation that attaches an int id to a class declaration.
 */
package com.calnotia.core.Inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectFragment {
    public int id();
}
