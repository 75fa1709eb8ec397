/*
 * Lists the packet message types. Each has a request or response role, a numeric wire code and the
 * code of its paired counterpart. toMessageType and getMapMessageType turn codes back into
 * constants by indexing TYPEARRAY, whose order must match the codes.
 */
package com.mirevik.im.client;

/**
 * 报文中的消息类型枚举
 *
 */
public enum MessageType 
{
	/**
	 * （下行）服务积压消息报文，当客户端与服务器建立连接，或在切换用户登录之间，
	 * 需要将服务端已积压的报文进行整理并发送给对应的用户。
	 */
	KICKOUT(PacketType.Response, 0, 0),
	
	/**
	 * （上行）服务连接建立消息报文，用户登录并连接到IM服务器的报文。
	 */
	CONNECT(PacketType.Request, 1, 2),
	
	/**
	 * （下行）服务连接建立响应消息报文，标识出服务端的响应结果。
	 */
	CONACK(PacketType.Response, 2, 1),
	
	/**
	 * （上下行）功能信息发布报文，标识上行或下行的消息内容。
	 */
	PUBLISH(PacketType.Request, 3, 4),
	
	/**
	 * （上下行）功能信息响应报文，标识对此条消息已收妥。
	 */
	PUBACK(PacketType.Response, 4, 3),
	
	/**
	 * （下行）信息推送报文，标识下行的未经要求的消息内容
	 */
	PUSHSUBS(PacketType.Request, 5, 6),
	
	/**
	 * （上行）信息推送确认号请求报文，标识对此条推送消息已收妥并提交的报文。
	 */
	PUSHACK(PacketType.Response, 6, 5),
	
	/**
	 * （上行）用户状态变为在线的请求报文，标识对此条消息已收取。
	 * 用户状态变为在线的请求。（针对偶发的服务不可用情况起作用）
	 */
	ONLINEREQ(PacketType.Request, 7, 8),
	
	/**
	 * （下行）用户状态变为在线的响应报文，标识对此条消息已收取。　
	 * 用户状态变为在在的响应。（针对偶发的服务不可用情况起作用）
	 */
	ONLINERESP(PacketType.Response, 8, 7),
	
	/**
	 * （上行）用户状态变为离线的请求报文，标识对此条消息已收取。　
	 */
	OFFLINEREQ(PacketType.Request, 9, 10),
	
	/**
	 * （下行）用户状态变为离线的响应报文，标识对此条消息已收取。　
	 */
	OFFLINERESP(PacketType.Response, 10, 9),
	
	/**
	 * （上下行）文件/媒体相关信息操作消息报文，标识上行或下行的消息内容。
	 */
	FILEOPERREQ(PacketType.Request, 11, 12),
	
	/**
	 * （上下行）文件/媒体相关信息操作消息响应报文，标识对此条消息已收妥。
	 */
	FILEOPERRESP(PacketType.Response, 12, 11),
	
	/**
	 * （上）心跳连同报文请求
	 */
	PINGREQ(PacketType.Request, 13, 14),
	
	/**
	 * （下）心跳连同报文响应
	 */
	PINGRESP(PacketType.Response, 14, 13);
	
	
	/**
	 * 消息类型
	 */
	private PacketType packetType;
	/**
	 * 报文类型
	 */
	private int type;
	
	/**
	 * 此报文类型所对应的应答类型（请求类型的应答的另一方类型）
	 */
	private int mapType;

	public PacketType getPacketType() {
		return packetType;
	}

	public int getType() {
		return type;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * 内部构造器
	 * @param packetType
	 * @param index
	 * @param mapType
	 */
	private MessageType(PacketType packetType, int index, int mapType) {
		this.packetType = packetType;
		// index is the wire code that getType() returns and that TYPEARRAY is indexed by.
		this.type = index;
		this.mapType = mapType;
	}
	
	/**
	 * 转为报文类型
	 * @param messageType
	 * @return
	 */
	public static MessageType toMessageType(int messageType){
		// The code indexes the array directly: 0–14 give a constant (e.g. 13 → PINGREQ), 15 gives
		// null, and a negative value or one above 15 throws ArrayIndexOutOfBoundsException.
		return TYPEARRAY[messageType];
	}
	
	
	/**
	 * 获取对应的应答报文类型
	 * @return
	 */
	public MessageType getMapMessageType(){
		// For example, CONNECT has mapType 2, which gives CONACK; KICKOUT maps to 0 and so returns
		// itself.
		return TYPEARRAY[mapType];
	}
	
	/**
	 * Position must equal each constant's type code, because both lookups use the code as the
	 * index.
	 */
	private final static MessageType[] TYPEARRAY = 
		{
			KICKOUT, CONNECT, CONACK, PUBLISH, PUBACK, PUSHSUBS, PUSHACK, ONLINEREQ, ONLINERESP, OFFLINEREQ, OFFLINERESP, FILEOPERREQ, FILEOPERRESP, PINGREQ, PINGRESP, null
		};
}
