/*
 * Names four channel states: createChannel, connected, online and offline.
 */
package com.mirevik.im.client;

/**
 * 描述通道的状态
 */
public enum ChannelStatus {
    createChannel, connected, online, offline
}
