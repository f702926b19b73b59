// Stand-in for the maker's common library (not this project's code): a result body of code and message.
package org.galrerex.stone.commmon.base;

public class ResultVO {

    private String code;

    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
