package com.appyet.data;

/** A module of the app; the forum module's site lies at forumUrl. */
public class Module {
    public long id;
    public String forumUrl;
}
