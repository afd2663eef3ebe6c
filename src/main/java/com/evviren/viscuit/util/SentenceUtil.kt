/*
 * String helpers for removing whitespace and joining words.
 */
package com.evviren.viscuit.util

import java.util.ArrayList

object SentenceUtil {
    fun getLowerCase(input: String){
    }
    fun getWordsSplitSpace(input: String){
    }
    fun removeAllSpaces(text: String) : String{
        // \s matches spaces, tabs and line breaks, so "a b\tc" becomes "abc".
        val pattern = "\\s".toRegex()
        return text.replace(pattern, "")
    }
    /**
     * Every element gets a trailing space, so ["hi", "there"] gives "hi there ".
     */
    fun getTrimmedStringFromArrayList(stringArray: ArrayList<String>): String {
        var trimedString: String = ""
        for(string in stringArray) {
            trimedString += string
            trimedString += " "
        }
        LogUtil.d("trimedString ${trimedString}")
        return trimedString
    }
}
