// Stand-in for the scanner library: what a frame was read as.
package com.bradero.scanner;

public class Result {
    private final String idNum;

    public Result(String idNum) {
        this.idNum = idNum;
    }

    public String getIdNum() {
        return idNum;
    }

    @Override
    public String toString() {
        return "Result{idNum=" + idNum + "}";
    }
}
