package com.elrevex.voidcaptcha.captcha;

/**
 * One player's captcha: the code, the wrong answers so far, the timeout task and whether it is solved.
 */
public class CaptchaSession {

    private final String code;
    private int wrongAnswers;
    private int timeoutTaskId = -1;
    private boolean solved;

    public CaptchaSession(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public int getWrongAnswers() {
        return wrongAnswers;
    }

    public int incrementWrongAnswers() {
        return ++wrongAnswers;
    }

    public int getTimeoutTaskId() {
        return timeoutTaskId;
    }

    public void setTimeoutTaskId(int timeoutTaskId) {
        this.timeoutTaskId = timeoutTaskId;
    }

    public boolean isSolved() {
        return solved;
    }

    public void setSolved(boolean solved) {
        this.solved = solved;
    }
}
