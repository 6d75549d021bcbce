/*
 * Holds a code paired with a label, readable through getters or the public fields; the two static
 * TYPE values are plain constants.
 */
package app.report;

/**
 * 编码及其标签
 */

public class CodeLabel {
    public static int TYPE_FIRST = 1;
    public static int TYPE_SECOND = 2;
    public int code;
    public String label;

    public CodeLabel(){

    }

    public CodeLabel(int code, String label){
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
