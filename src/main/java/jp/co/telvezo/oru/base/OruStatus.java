/*
 * Defines int codes for the protocol phases: handshake in the 100s, negotiation in the 700s and
 * full-duplex setup in the 800s. Within the WAIT, SEND, RECV and FULL_DUPLEX steps, a final digit
 * of 0 marks the attempt, 1 success and 2 failure, as with 110, 111 and 112. shouldRetry marks
 * which of these codes call for another try.
 */
package jp.co.telvezo.oru.base;

/**
 * 接続状態を表すクラスです。
 */
public class OruStatus {
	
	public static final int INITALIZED = 0;
	public static final int HANDSHAKE = 100;
	public static final int HANDSHAKE_WAIT = 110;
	public static final int HANDSHAKE_OK = 111;
	public static final int HANDSHAKE_NG = 112;
	public static final int NEGO_SETUP = 700;
	public static final int NEGO_SEND = 710;
	public static final int NEGO_SEND_OK = 711;
	public static final int NEGO_SEND_NG = 712;
	public static final int NEGO_RECV = 720;
	public static final int NEGO_RECV_OK = 721;
	public static final int NEGO_RECV_NG = 722;
	public static final int FULL_DUPLEX_SETUP = 800;
	public static final int FULL_DUPLEX = 810;
	public static final int FULL_DUPLEX_OK = 811;
	public static final int FULL_DUPLEX_NG = 812;
	
	/**
	 * 接続か切断の操作が再実行が可能な場合、trueを返します。
	 * @param status リトライを判定するステータス値です。
	 * @return 再実行すべき場合はtrue、それ以外はfalseを返します。
	 */
	public static boolean shouldRetry(int status) {
		boolean result = false;
		// Only the four *_NG codes return true. Every other value, including an unknown one,
		// returns false.
		switch (status) {
		case HANDSHAKE_NG:
		case NEGO_SEND_NG:
		case NEGO_RECV_NG:
		case FULL_DUPLEX_NG:
			result = true;
			break;
		}
		return result;
	}
}
