/*
 * Translates user-facing game text that is written in Japanese. It first asks Language.translate
 * for a translation. If that gives nothing new and the device language is not Japanese, it falls
 * back to a built-in table of Japanese-to-English pairs. The table is static and shared, and it is
 * rewritten in place the first time a non-Japanese lookup runs. The two helpers at the end
 * translate first and then hand the result, with one argument, to StringUtil.localize.
 */
package system;

import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

public class RalrarexText
{	
	/**
	 * Each row pairs a Japanese source string at index 0 with the English text returned at index
	 * 1. Lookup is an exact, case-sensitive string match, so near-duplicate keys such as "ﾆｯｸﾈｰﾑ"
	 * and "ﾆｯｸﾈｰﾑ " (trailing space) are separate rows. If two rows had the same key, the earlier
	 * one would win.
	 */
	private static String[][] translationTable = new String[][]{
		{"画面が広くなって<br>さらに<co=60,100,200>横回転</co>も<br>可能になりました!",
			"<po=c>The display area is now larger and can also be viewed in <co=3366ff>landscape mode</co>!"},
		{"無事に広告表示が解除されたようですね！",
			"You've successfully removed ads from the game!"},
		{"さらに、画面の回転に対応しました!!ﾒﾆｭｰ｢ｼｽﾃﾑ｣-｢設定変更｣から横回転のON/OFFが切り替えられます。",
			"You can also rotate the display if your device supports it! Toggle this on or off via \"System\" > \"Options.\""},
		{"画面も変わって新しい気分で<br>経営を進めていきましょう!",
			"Maybe the new display will offer fresh perspectives on the game! Enjoy!"},
		{"通信を許可し電波を確認して再起動してください。\n通信OFFの場合は一部の機能がご利用頂けない場合がございます。",
			"Please ensure connections are enabled, check your signal, and restart the app. Some features may be inaccessible with connections disabled."},
		{"メッセージ","Message"},
		{"ﾒｯｾｰｼﾞ","Message"},
		{"通信中","Transmitting"},
		{"了解","OK"},
		{"いらっしゃいませ","Welcome!"},
		{"売り切れ","Sold Out"},
		{"ﾌﾌﾌﾌ。\nどれにします","Heh heh. Which do you want?"},
		{"通信に失敗しました","A communication error occurred."},
		{"アイテムの購入","Buy Items"},
		{"利用規約を読む(必読)","Read Terms of Use (Required)"},
		{"規約に同意してﾏｰｹｯﾄへ移動","Accept terms and go to Google Play."},
		{"購入後ｹﾞｰﾑを再開するとｹﾞｯﾄ","Restart after purchase to claim items."},
		{"買いに行く","Proceed"},
		{"規約に同意して買いに行く","Accept terms and proceed"},
		{"報告","Alert"},
		{"アイテムが無事に\n届きました","Your purchase is here!"},
		{"どちらに入店しますか","Select a Shop"},
		{"パンプキン商会","Pumpkin Products"},
		{"チケットショップ","Ticket Shop"},
		{"おっと…<br>本部との<co=60,100,200>通信に失敗</co>してしまいました。","Oh, dear... We <co=60,100,200>can't seem to contact</co> corporate HQ."},
		{"電波や通信の状態を確認して<br>もう一回お店に来ると…","Come back to the shop after checking your signal and communications status."},
		{"本来のステキな商品が陳列されますよ。","Our usual impressive selection of products should be available to you then."},
		{"ということで…<br>またお待ちしています。","We'll be waiting!"},
		{"ここは、世界的に見て超レアな<br>｢コイン｣を売るお店ですよ。","Here we sell coins--premium items not easily found anywhere else in the world."},
		{"購入したｺｲﾝの有効期間は6ヵ月です。\n毎日遊べばｺｲﾝをｹﾞｯﾄできるかも!?","Coins you buy are valid for 6 months.\nPlay every day and you may earn some!"},
		{"なかなかの金額だからよく考えて買っていってくださいね。","They're a bit pricey, so think carefully before buying, okay?"},
		{"フフフ。","Heh heh."},
		{"フフフ<br>いらっしゃい。","Welcome!"},
		{"あー、残念ながら<br>そちらは<co=60,100,200>売り切れ</co>です。<br>他の商品もご覧下さいませ。","Ah, unfortunately we're <co=60,100,200>sold out</co> of that, but please have a look at our other offerings."},
		{"チケットが最大の<0>枚を超えてしまいます。","You can't exceed <0> tickets."},
		{"おや、お目が高いですね。","Ah, an excellent choice."},
		{"こちらは<co=60,100,200>現実のお金で購入する</co>ステキな商品です。","This wonderful item can only be purchased with <co=60,100,200>actual, real-life money</co>."},
		{"ちびっこは、<co=60,100,200>保護者の方</co>に確認してから購入するようにして下さいね。フフフ。","Children must check with a <co=60,100,200>parent or guardian</co> before making purchases."},
		{"これからいつでもお店はありますからいつでも来て下さいね。","This shop will be open at all times now, so stop by anytime."},
		{"フフフ<br>また来てくださいね。","Come again!"},
		{"<0>さん","<0>"},
		{"ﾌﾟﾚｲ <0>時間<1>分","Play time: <0> hr <1> min"},
		{"申請してみる","Friend Request"},
		{"全国に散らばるユーザーを<br>フレンドとして最大<0>人まで<br>登録できます。<br>IDを聞いて友達に<br>申請してみましょう。","You can register up to <0><br>friends. Ask friends for<br>their IDs to add them."},
		{"ﾆｯｸﾈｰﾑ","Nickname"},
		{"ﾆｯｸﾈｰﾑ ","nickname"},
		{"(全角<0>文字)"," (up to <0> full-width characters)"},
		{"規約に同意して進む","Accept terms and continue"},
		{"IDをｺﾋﾟｰ","Copy ID"},
		{"ﾆｯｸﾈｰﾑを入力してください","Enter a nickname."},
		{"空白以外で入力してください","Nickname cannot include spaces."},
		{"利用できない文字があります","Contains one or more unusable characters."},
		{"フレンドのID","Friend's ID"},
		{"フレンドのID ","friend's ID"},
		{"フレンドIDを入力してください","Enter your friend's ID."},
		{"おめでとうございます!<br>新しい<co=60,100,200>フレンド</co>が登録されボーナスが入りました!","Congratulations! You get a bonus for registering a new <co=60,100,200>friend</co>!"},
		{"一緒にプレイしていれば…今後もいいことがたくさんある気がしますね!","If you both continue playing, you'll earn more bonuses in the future!"},
		{"ちなみに<co=255,0,0>アプリは削除しないで</co>下さいね。削除するとフレンドが全部消えて戻せなくなってしまいます。","By the way, <co=255,0,0>don't delete this app</co> or all of your friend data will be lost for good."},
		{"ゲームの前に","Getting Started"},
		{"あなたのﾆｯｸﾈｰﾑを入力してね","Please enter your nickname."},
		{"ここをタッチ","Tap here"},
		{"※あとで変更できます※","It can be changed later."},
		{"OK","OK"},
		{"新しいﾆｯｸﾈｰﾑを入力してね","Enter a new nickname."},
		{"<0>  <1>時間 <2>分","<0>  <1> hr <2> min"},
		{"前回起動時","Last Played"},
		{"累計","Total:"},
		{"<0>時間<1>分","<0> hr <1> min"},
		{"から申請があります。","has sent a friend request."},
		{"他<0>件","<0> other(s)"},
		{"フレンドを探す","Find a friend"},
		{"ﾌﾚﾝﾄﾞ説明","Help"},
		{"IDを教える","Share ID"},
		{"あなたのIDはこちら(ﾀｯﾁしてね)","Your ID (tap to share)"},
		{"検索はこちら","Search here"},
		{"ここに入力","Enter here"},
		{"検索","Search"},
		{"確認","Message"},
		{"承認まで時間がかかります","Approval may take time."},
		{"申請する","Request"},
		{"やめる","Cancel"},
		{"に申請しました。","Friend request sent to"},
		{"許可されるまでお待ちください","Please wait for approval."},
		{"友達に知らせよう","Message"},
		{"閉じる","Close"},
		{"反映まで時間がかかります","Updates may take time."},
		{"承認する","Approve"},
		{"拒否する","Decline"},
		{"フレンドの承認","Friend Added"},
		{"フレンド増加","New Friend"},
		{"<co=0070FF><0>さん</co><br>を承認しました。","<co=0070FF><0></co><br>added."},
		{"ｹﾞｰﾑを進めるとﾎﾞｰﾅｽがあるかも","You may receive bonuses."},
		{"※相手には通知されません※","The player will not be notified."},
		{"削除する","Delete"},
		{"もどる","Back"},
		{"<0>さん\nを削除しますか?","Delete<br><0>?"},
		{"フレンドについて","About Friends"},
		{"ﾌﾚﾝﾄﾞﾎﾞｰﾅｽ(<0>分毎)","Friend Bonus (every <0> min)"},
		{"ﾌﾚﾝﾄﾞから <co=254,233,1><0></co>時間<co=254,233,1><1></co>分 取得","You got a friend bonus of <co=254,233,1><0></co> hr <co=254,233,1><1></co> min."},
		{"(最大)","(Max)"},
		{"受け取る","Claim"},
		{"また次回","Next Time"},
		{"ﾌﾚﾝﾄﾞﾎﾞｰﾅｽGET","Friend Bonus"},
		{"<co=0070FF>コイン<0>枚</co><br>入手できました。","You got<br><co=0070FF><0> coins</co>."},
		{"ﾌﾚﾝﾄﾞﾎﾞｰﾅｽ","Friend Bonus"},
		{"フレンドが<co=254,233,1><0>人</co>増えました!","New friends: <co=254,233,1><0></co>"},
		{"<co=0,128,255><0></co>さんが<br>ﾌﾚﾝﾄﾞになりました!","You've added<br><co=0,128,255><0></co>!"},
		{"通信できませんでした。|設定を確認し時間を|おいて挑戦して下さい。&ﾌﾚﾝﾄﾞは<friend_max>人まで登録できます","Transmission failed. Check your settings and try again later."},
		{"サポート専用\nｼｮｯﾌﾟｺｰﾄﾞを入力して下さい","ｼｮｯﾌﾟｺｰﾄﾞを入力してください"},
		{"ｼｮｯﾌﾟｺｰﾄﾞ","ｼｮｯﾌﾟｺｰﾄﾞ"},
		{"セーブデータを受信する","セーブデータを受信する"},
		{"サポート専用\nお問合せｺｰﾄﾞを入力して下さい","サポート専用\nお問合せｺｰﾄﾞを入力して下さい"},
		{"お問合せｺｰﾄﾞ","お問合せｺｰﾄﾞ"},
		{"オススメアプリ情報","Recommended Apps"},
		{"タイトル画面へ","Go to Title Screen"},
		{"お友達にこのアプリを紹介","Invite your friends!"},
		{"0Pは登録できません。","You can't register 0 points."},
		{"<0>は登録できません。","You can't register <0>."},
		{"ｱﾌﾟﾘのﾊﾞｰｼﾞｮﾝｱｯﾌﾟを行います","App will be updated to\nnew version."},
		{"しばらくお待ちください","Please wait..."}
	};
	
	/**
	 * Set once the table's "\n" sequences have been rewritten as "<br>". It is never reset, so the
	 * rewrite runs at most once per process.
	 */
	private static boolean newlinesConverted = false;
	
	/**
	 * Returns the translation if one is found; otherwise it returns the original text unchanged,
	 * including any "\n" it contained.
	 */
	public static String localize(String text)
	{
		String unTranslated = text;
		text = Language.translate(text);
		// This is a reference comparison, not equals. Only a different String object from
		// Language.translate counts as a translation and skips the table.
		if (text != unTranslated)
			return text;
		
		// On a Japanese device the table is not consulted. The text returned is whatever
		// Language.translate produced.
		if (!Language.isJapanese())
		{
			// Entries are matched with line breaks written as <br>; the table is converted once.
			if (!newlinesConverted)
			{
				// Rewrites both columns of every row, so that an English result containing "\n"
				// (such as the coin-validity message) is also returned with "<br>".
				for (int i = 0; i < translationTable.length; ++i)
				{
					for (int j = 0; j < translationTable[i].length; ++j)
						translationTable[i][j] = StringUtil.replaceAll(translationTable[i][j], "\n", "<br>");
				}
				newlinesConverted = true;
			}
			// The caller's text gets the same newline rewrite so it compares equal to the
			// converted keys. For example, "ﾌﾌﾌﾌ。\nどれにします" becomes "ﾌﾌﾌﾌ。<br>どれにします" and matches
			// its row, yielding "Heh heh. Which do you want?".
			String key = StringUtil.replaceAll(unTranslated, "\n", "<br>");
			// A linear scan over every row that stops at the first match. Cost grows with the
			// table size on each call that reaches this point.
			for (int i = 0; i < translationTable.length; ++i)
			{
				// Rows with fewer than two entries are skipped rather than indexed past their end.
				if (1 < translationTable[i].length && translationTable[i][0].equals(key))
				{
					text = translationTable[i][1];
					break;
				}
			}
		}
		
		// If nothing matched, text still holds the value from Language.translate, which here is
		// the caller's original object.
		return text;
	}

	/**
	 * Translates first, so the table's key stays the Japanese template, for example
	 * "チケットが最大の<0>枚を超えてしまいます。". The number is then passed to StringUtil.localize as its decimal
	 * string, so 30 becomes "30".
	 */
	public static String localizeWithNumber(String text, int number)
	{
		return StringUtil.localize(RalrarexText.localize(text), String.valueOf(number));
	}

	/**
	 * Same order as localizeWithNumber, but the argument goes to StringUtil.localize unchanged, as
	 * with a nickname for the "<0>さん" row.
	 */
	public static String localizeWithArgument(String text, String arg)
	{
		return StringUtil.localize(RalrarexText.localize(text), arg);
	}

}
