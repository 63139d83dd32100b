package com.lanvino.common.uiframework.presenters;

/** An event a presenter fires to its observers: a type and optional data. */
public class PresenterEvent {
    private final IPresenterEventTypeEnum mType;
    private final Object mData;

    public PresenterEvent(IPresenterEventTypeEnum type, Object data) {
        mType = type;
        mData = data;
    }

    public IPresenterEventTypeEnum getType() {
        return mType;
    }

    public Object getData() {
        return mData;
    }
}
