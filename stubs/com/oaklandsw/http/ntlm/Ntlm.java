// Stand-in for com.oaklandsw.http.ntlm.Ntlm, the NTLM helper of a commercial HTTP client that no
// registry serves: the members the proxy tunnel uses, building the NTLM messages with jcifs.
package com.oaklandsw.http.ntlm;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

public class Ntlm {
	/** 0 sends an empty LM response in the Type 3 message; any other value the computed one. */
	public static int _authMessageLmResponse = 1;
	/** 0 sends an empty NT response in the Type 3 message; any other value the computed one. */
	public static int _authMessageNtResponse = 1;
	/** Flags of the Type 3 message; 0 takes the ones that suit the challenge. */
	public static long _authMessageFlags = 0;

	/**
	 * An empty challenge gives the base64 Type 1 message; a base64 Type 2 challenge gives the
	 * base64 Type 3 answer.
	 */
	public static String getResponseFor(String challenge, String user, String password, String host, String domain)
			throws IOException {
		if (challenge == null || challenge.length() == 0) {
			return Base64.getEncoder().encodeToString(new Type1Message(Type1Message.getDefaultFlags(), domain, host).toByteArray());
		}
		Type2Message type2 = new Type2Message(Base64.getDecoder().decode(challenge));
		int flags = _authMessageFlags != 0 ? (int) _authMessageFlags : Type3Message.getDefaultFlags(type2);
		Type3Message type3 = new Type3Message(type2, password, domain, user, host, flags);
		if (_authMessageLmResponse == 0) type3.setLMResponse(new byte[0]);
		if (_authMessageNtResponse == 0) type3.setNTResponse(new byte[0]);
		return Base64.getEncoder().encodeToString(type3.toByteArray());
	}
}
