// Stand-in for Play services' KeepName annotation (keeps a class name through shrinking).
package com.google.android.gms.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface KeepName
{
}
