package com.veldevel.tools.loaddump.loader.reader;

// this interface does nothing, it's only used to group readers (its implementation)
public interface IReader extends Runnable {

}
