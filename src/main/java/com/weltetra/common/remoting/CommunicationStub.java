package com.weltetra.common.remoting;

import com.weltetra.domain.remoteserver.CommunicationManager;

/**
 * 通信系スタブクラス。
 */
public interface CommunicationStub
{
    /**
     * リモートサーバに新たにデータがないか問い合わせ、
     * あれば取得する。
     * 
     */
    void checkCommunication(RequestStatusAndResultHandler requestStatusAndResultHandler);

    /**
     * リモートアクセスを行うかを判断する。
     * @return 通信するならtrue
     */
    boolean checkRemoteAccess();
    
    /**
     * リモートサーバにメッセージを送信する。
     * @param sendRequestEntity 送信依頼エンティティ
     * @return 送信結果
     */
    boolean sendMessage(SendRequestEntity sendRequestEntity);

    /**
     * メッセージ取得用メソッド。
     * @param requestEntity リクエスト情報
     */
    void getMessages(RequestEntity requestEntity);
    
    /**
     * 前回通信を行った時間(ミリ秒)
     * @return 前回通信を行った時間(ミリ秒)
     */
    long getPulseTime();

    /**
     * @return リモートアクセサ
     */
    CommunicationManager getCommunicationManager();

    /**
     * 前回リクエストを実施した時点からパルスするまで実行待ち間隔(ミリ秒単位)
     * @return 実行間隔
     */
    long getInterval();

    /**
     * 前回通信を行った時間(ミリ秒)を現在時間に更新する
     * 
     */
    void updatePulseTime();
    
    /**
     * urgency（重要/緊急更新）の設定を行う
     */
    void setUrgency();
    
    /**
     * urgency（重要/緊急更新）をキャンセル
     */
    void cancelUrgency();
    
    /**
     * Takes nothing and returns nothing, so callers cannot learn from this call whether anything
     * was running or has actually stopped.
     */
    void stop();
}
