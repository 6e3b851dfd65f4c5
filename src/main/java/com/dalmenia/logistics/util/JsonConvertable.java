/*
 * Empty marker interface with no methods; implementing it only tags a type.
 */
package com.dalmenia.logistics.util;

public interface JsonConvertable {

}
