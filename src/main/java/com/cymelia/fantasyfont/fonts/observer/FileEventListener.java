package com.cymelia.fantasyfont.fonts.observer;

/**
 * <p>
 * 监听当前目录文件相关的跌倒文件创建监听执行
 */
public interface FileEventListener {
    /**
     * 有事件执行之后执行方法
     */
    void onFileEvent(int event, String path);

}
