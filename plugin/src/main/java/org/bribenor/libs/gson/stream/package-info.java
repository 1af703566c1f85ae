/**
 * Has Error Prone flag ignored return values of methods in this package.
 */
@CheckReturnValue
package org.bribenor.libs.gson.stream;

import com.google.errorprone.annotations.CheckReturnValue;
