/*
 * Turns whatever a remote request returned (a value, a null or a thrown exception) into an outcome
 * that callers read back. resolveResult first runs the common check, which maps null and
 * exceptions to error message IDs. Only if that check does not recognise the result does it run a
 * check chosen by the request type, which accepts the normal result objects. Outcomes build up in
 * two fields: an error ID with its parameters in a SiteException, and display text in a
 * StringBuilder. Callers should call resolveResult before reading isSucceed, getMessage or
 * getSiteException.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;

import javax.mail.MessagingException;
import javax.net.ssl.SSLException;

/**
 * Holds state for one resolution; the display text is only ever appended to, so a second
 * resolveResult call on the same instance adds to the earlier text.
 */
public class CommunicationResponseResolver
{

    /**
     * Display text for the caller, filled only by the check-communication and get-message paths.
     */
    private StringBuilder message = new StringBuilder();

    /**
     * Records the error ID and parameters; only the common check writes to it, so accepted normal
     * results leave it as constructed.
     */
    private SiteException siteException = new SiteException();

    /**
     * Decides which type-specific check runs when the common check cannot classify the result.
     */
    private RequestEntityType requestEntityType;

    public CommunicationResponseResolver(RequestEntityType requestEntityType)
    {
        this.requestEntityType = requestEntityType;
    }

    /**
     * レスポンス結果の解析を行う
     *
     * @param result 通信から返されたオブジェクト
     * @param additionalErrorParams エラーメッセージに追加するパラメータ 
     */
    public void resolveResult(Object result, Object[] additionalErrorParams)
    {
        // レスポンス結果からエラーパラメータを解析
        // 解析ができたらtrue
        boolean isResultDetected = processCommon(result);
        // 共通処理では解析が出来なければ、リクエストタイプによって処理の切り替え
        if(!isResultDetected)
        {
            // Reached only for a non-null result that is not a Throwable, because processCommon
            // handles both of those cases.
            isResultDetected = processByRequestType(result);
        }
        // Here result is non-null, so getClass is reached safely; an unclassified result is only
        // logged and sets no error ID.
        if(!isResultDetected)
        {
            // 不整合
            Logger.ERROR("unknown source type " + result.getClass().getName());
        }
        // エラーの場合に追加パラメータを設定する
        if(!isSucceed() && additionalErrorParams != null && additionalErrorParams.length > 0)
        {
            // Appends the caller's parameters after the existing ones, so the indexes of the
            // original parameters stay the same; with 2 existing and 1 extra, the new array has 3
            // slots and the extra one lands at index 2.
            Object[] originalParams = getSiteException().get_msgParams();
            Object[] params = new Object[originalParams.length + additionalErrorParams.length];
            for(int i = 0; i < originalParams.length; i++)
            {
                params[i] = originalParams[i];
            }
            int paramsOriginalSize = originalParams.length;
            for(int i = 0; i < additionalErrorParams.length; i++)
            {
                params[paramsOriginalSize + i] = additionalErrorParams[i];
            }
            siteException.set_msgParams(params);
        }
    }

    /**
     * リクエストの成功・失敗を判定する
     * 
     * @return リクエスト結果 true:成功 false:エラー
     */
    public boolean isSucceed()
    {
        // A failure is any non-empty error ID that processCommon has set.
        return siteException.get_errorMsgID().equals("");
    }
    
    /**
     * メッセージを返す
     * 
     * @return メッセージ
     */
    public StringBuilder getMessage()
    {
        // Returns the live builder, so text appended later is visible to the holder.
        return message;
    }
    
    /**
     * 例外クラスを返す
     * 
     * @return 例外クラス
     */
    public SiteException getSiteException()
    {
        return siteException;
    }

    /**
     * レスポンス結果のエラー情報を解析して、例外やメッセージのオブジェクトをセットする
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processCommon(Object result)
    {
        boolean isResultDetected = true;
        // Unwraps only one level: a SiteException wrapping a SocketException is resolved by the
        // socket branch. Only a SiteException without a cause keeps its own error ID and
        // parameters.
        if(result instanceof SiteException && ((SiteException) result).getCause() != null)
        {
            result = ((SiteException) result).getCause();
        }
        if(result == null)
        {
            // 端末側では認識不能なエラー
            Logger.ERROR("returned value is NULL. Unexpected value treat it as a connection failure");

            // A null result gets the generic error with the parameter "communication", the same
            // outcome as an unrecognised Throwable.
            siteException.setMessage(false, IMessageConstants.c_MSG_GENERAL, new Object[] { "communication" });
        }
        else if(result instanceof SiteException)
        {
            // エラーが返ってきた場合は例外メッセージを設定
            siteException.setMessage(false, ((SiteException) result).get_errorMsgID(), ((SiteException) result).get_msgParams());
        }
        else if(result instanceof FileNotFoundException)
        {
            // The IOException subtypes are tested before plain IOException; if that branch came
            // first, these specific IDs would never be chosen.
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_WRONG_URL_EXCEPTION, null);
        }
        else if(result instanceof UnknownHostException)
        {
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_UNKOWN_HOST, null);
        }
        else if(result instanceof UnknownServiceException)
        {
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_UNKOWN_SERVICE, null);
        }
        else if(result instanceof SSLException)
        {
            // SSLException extends IOException, so it must stay above the IOException branch to
            // keep its own ID.
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_SSL_EXCEPTION, null);
        }
        else if(result instanceof ConnectException)
        {
            // ConnectException, SocketException and any other IOException all map to the
            // unknown-host ID with no parameters.
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_UNKOWN_HOST, null);
        }
        else if(result instanceof SocketException)
        {
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_UNKOWN_HOST, null);
        }
        else if(result instanceof IOException)
        {
            siteException.setMessage(false, IMessageConstants.c_MSG_RMT_UNKOWN_HOST, null);
        }
        else if(result instanceof GeneralSecurityException)
        {
            siteException.setMessage(false, IMessageConstants.c_MSG_SECURITY_EXCEPTION, null);
        }
        else if(result instanceof MessagingException)
        {
            MessagingException me = (MessagingException) result;
            // The nested exception from the mail layer chooses the ID, and its text becomes the
            // single message parameter.
            if(me.getNextException() != null && me.getNextException() instanceof UnknownHostException)
            {
                siteException.setMessage(false, IMessageConstants.c_MSG_RMT_UNKOWN_HOST, new Object[] { ((MessagingException) result).getNextException().getMessage() });
            }
            else if(me.getNextException() != null && (me.getNextException() instanceof ConnectException || me.getNextException() instanceof SocketException))
            {
                siteException.setMessage(false, IMessageConstants.c_MSG_RMT_PING_MAIL_CONNECT_REFUSED, new Object[] { ((MessagingException) result).getNextException().getMessage() });
            }
            else
            {
                // When no host or socket failure is nested, the mail exception's own message is
                // passed as the parameter.
                siteException.setMessage(false, IMessageConstants.c_MSG_RMT_WRONG_MAIL_PARAMS, new Object[] { ((MessagingException) result).getMessage() });
            }
        }
        else if(result instanceof Throwable)
        {
            // Covers any other exception, including runtime ones, with the generic communication
            // error.
            siteException.setMessage(false, IMessageConstants.c_MSG_GENERAL, new Object[] { "communication" });
        }
        else
        {
            // A non-exception value is left for the request-type check.
            isResultDetected = false;
        }
        return isResultDetected;
    }

    /**
     * リクエストタイプごとに処理を分けて、レスポンス結果から解析を行う
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processByRequestType(Object result)
    {
        boolean isResultDetected = true;
        // Switching on a null requestEntityType throws a NullPointerException.
        switch(requestEntityType)
        {
            case CHECK_COMMUNICATION:
                isResultDetected = processForCheckCommunication(result);
                break;
            case GET_MESSAGE:
                isResultDetected = processForGetMessage(result);
                break;
            case GET_TOOLKIT_INDEX:
                isResultDetected = processForGetToolkitIndex(result);
                break;
            case GET_TOOLKIT:
                isResultDetected = processForGetToolkit(result);
                break;
            case SEND_MESSAGE:
                isResultDetected = processForSendMessage(result);
                break;
            default:
                // Request types without their own check count as unclassified, so resolveResult
                // logs them.
                isResultDetected = false;
                break;
        }
        return isResultDetected;
    }

    /**
     * リモートサーバーとの通信確認時のレスポンス判定処理
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processForCheckCommunication(Object result)
    {
        // Only an SSPReturnMessage carrying error code "106" is accepted here; its text is
        // appended to the message. Any other code falls through to the unknown-type log.
        if(result instanceof SSPReturnMessage && ((SSPReturnMessage) result).getErrorCode().equals("106"))
        {
            // 接続成功
            message.append(((SSPReturnMessage) result).getMessageText());
            return true;
        }
        else
        {
            // 判定できない結果
            return false;
        }
    }

    /**
     * メッセージ取得リクエスト時のレスポンス判定処理
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processForGetMessage(Object result)
    {
        // A File result is accepted without adding text; a String result becomes the display
        // message.
        if(result instanceof File)
        {
            // ファイルが返ってきた場合はそのまま終了
        }
        else if(result instanceof String)
        {
            // メッセージが返ってきた場合は表示用メッセージを設定して終了
            message.append((String) result);
        }
        else
        {
            // 不明な結果が返された場合はエラー
            return false;
        }
        return true;
    }
    
    /**
     * ツールキットインデックス取得リクエスト時のレスポンス判定処理
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processForGetToolkitIndex(Object result)
    {
        // Either a File or a String is accepted here, and neither one adds display text.
        if(result instanceof File)
        {
            // ファイルが返ってきた場合はそのまま終了
        }
        else if(result instanceof String)
        {
            // メッセージが返ってきた場合はそのまま終了
        }
        else
        {
            // 不明な結果が返された場合はエラー
            return false;
        }
        return true;
    }
    
    /**
     * ツールキット取得リクエスト時のレスポンス判定処理
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processForGetToolkit(Object result)
    {
        // Only a File is a valid result for this request type.
        if(result instanceof File)
        {
            // ファイルが返ってきた場合はそのまま終了
            return true;
        }
        else
        {
            // 不明な結果が返された場合はエラー
            return false;
        }
    }
    
    /**
     * メッセージ送信リクエスト時のレスポンス判定処理
     * @param result 返されたオブジェクト
     * @return 判定結果 true:判定できた false:判定できなかった。
     */
    private boolean processForSendMessage(Object result)
    {
        // Both accepted types are taken without reading them, so sending adds no display text and
        // sets no error.
        if(result instanceof String || result instanceof SSPReturnMessage)
        {
            // メッセージが返ってきた場合はそのまま終了
        }
        else
        {
            // 不明な結果が返された場合はエラー
            return false;
        }
        return true;
    }
}
