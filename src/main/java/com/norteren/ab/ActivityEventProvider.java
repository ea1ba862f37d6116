package com.norteren.ab;

public interface ActivityEventProvider {
    public void addActivityEventListener(ActivityEventListener listener);
}
