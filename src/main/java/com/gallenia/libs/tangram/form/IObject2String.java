/*
 * Supplies the label shown for an object in a FormItem spinner.
 */
package com.gallenia.libs.tangram.form;

public interface IObject2String {

    public String toFormatString();
}
