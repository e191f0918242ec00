/*
 * Logs each RongIM connection status change at error level with a readable description. It takes
 * no other action on the status.
 */
package com.pa.pianai.im

import io.rong.imlib.RongIMClient
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class ConnectionStatusListener : RongIMClient.ConnectionStatusListener , AnkoLogger {

    override fun onChanged(connectionStatus: RongIMClient.ConnectionStatusListener.ConnectionStatus?) {
        // A null status, and any status without its own branch, falls to the else branch and is
        // logged as a connection error.
        when (connectionStatus) {
            RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED//连接成功
            -> error("连接至通讯服务器")
            RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED//断开连接
            -> error("从通讯服务器断开")
            RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING//连接中
            -> error("通讯服务器连接中..")
            RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE//网络不可用
            -> error("网络不可用")
            RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT//用户账户在其他设备登录
            -> error("账户在其他设备登录")
            else -> error("通讯服务器连接异常")
        }
    }
}
