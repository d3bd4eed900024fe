/*
 * Shows either up to three other players' hotels to visit (mode 0) or the visitor ranking (mode
 * 1), loading both from the Ralrarex service on a worker thread. update starts a request, first
 * capturing a screen thumbnail in mode 0; startRequest sets phase to 1 and spawns a thread on
 * run(), which logs in, uploads any pending thumbnail, performs the request and sets phase to 2 or
 * 3. isActive, called each frame, consumes that phase, handles keys and may start further
 * requests, while draw paints the list or ranking from entries and rankings.
 */
package system.form;

import android.graphics.Bitmap;

import ext.util.Lib;

import form.MyFormBase;
import form.SubForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.io.Http;
import ralrarex.android.io.RecordStore;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.GameDataRecord;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexService;

public class MatchForm extends MyFormBase implements Runnable {
	/**
	 * Per mode: [0] and [1] are AppData.labels indices for the two titles while idle, [2] is the
	 * extra vertical shift used when the game form is at the bottom of the stack.
	 */
	private static final int[][] offsets = { { 0, 3, 13 }, { 0, 3, 13 } };
	/**
	 * Starts true and is cleared by the first isActive call; draw paints nothing while it is true.
	 */
	public boolean ready = true;
	public int mode;
	private int requestType;
	/**
	 * 0 idle, 1 request running, 2 succeeded, 3 failed; the worker writes 2 or 3 and isActive
	 * turns them back to 0. Volatile because two threads use it.
	 */
	private volatile int phase;
	/**
	 * Set by update in mode 0 and cleared by run only after the upload's syncRecord returns, so a
	 * failed upload is retried on the next request.
	 */
	private static byte[] thumbnail;
	/**
	 * Number of hotel slots drawn and picked per listing; selectedIndex 3, one past the last slot,
	 * stands for the button row.
	 */
	final int maxFriendSlots = 3;
	final int topRankCount = 7;
	private Thread worker;
	/**
	 * 0 to 2 select a hotel slot, 3 selects the button row.
	 */
	private int selectedIndex;
	/**
	 * Which button on row 3 is chosen: 0 refreshes the list, 1 opens the ranking.
	 */
	private int selectedTab;
	/**
	 * Filled by fetchHotelListings on the worker thread; may hold fewer than three entries.
	 */
	private RankEntry[] entries = new RankEntry[0];
	private RankEntry selected;
	/**
	 * Row 0 is the top list, row 1 holds the player's own standing, read from [1][0].
	 */
	private RankEntry[][] rankings = new RankEntry[2][0];
	private int offsetX;
	private int offsetY;
	private int tick;
	private String errorMessage;
	/**
	 * Set once real content is drawn; after that a running request shows ConnectForm over the
	 * content instead of replacing it.
	 */
	private boolean drawn;

	// Captures the current screen and returns its centre, scaled to 48x48, as PNG bytes.
	private byte[] createPhotoThumbnail() throws IOException {
		// The whole form stack is drawn into an off-screen bitmap of the view's size.
		Image screenImage = Image.createImage(this.gameView.getWidth(),
				this.gameView.getHeight(), false,
				Bitmap.Config.ARGB_8888);
		Graphics thumbnailGraphics = screenImage.getGraphics();
		this.formManager.drawForms(thumbnailGraphics);
		thumbnailGraphics.clearCanvas();
		Image scaledThumbnail = Image.createImage(48, 48, false,
				Bitmap.Config.ARGB_8888);
		thumbnailGraphics = scaledThumbnail.getGraphics();
		thumbnailGraphics.setFilter(true);
		// A centred 200x200 crop is scaled into 48x48; for a 240x320 view the crop starts at (20,
		// 60).
		thumbnailGraphics.drawImageRect(screenImage, 0.0F, 0.0F, 48.0F, 48.0F,
				(screenImage.getWidth() - 200) / 2,
				(screenImage.getHeight() - 200) / 2, 200, 200);
		thumbnailGraphics.clearCanvas();
		screenImage.dispose();
		ByteArrayOutputStream thumbnailOutput = new ByteArrayOutputStream();
		scaledThumbnail.getBitmap().compress(
				Bitmap.CompressFormat.PNG, 100,
				thumbnailOutput);
		thumbnailOutput.flush();
		byte[] pngData = thumbnailOutput.toByteArray();
		thumbnailOutput.close();
		scaledThumbnail.dispose();
		this.formManager.refresh();
		return pngData;
	}

	private int[] drawButton(Graphics graphics, String label,
			int x, int y, boolean selected, boolean pressed) {
		// The returned array is read in draw as the button's touch rectangle, entries 0 to 3.
		return appData.drawButton(graphics, label, x, y, selected, 10,
				pressed, this, tick);
	}

	private void refreshView() {
		int left = MatchForm.offsets[this.mode][0];
		int right = MatchForm.offsets[this.mode][1];
		// While a request is pending both titles use labels[0].
		if (this.phase != 0) {
			left = 0;
			right = 0;
		}
		setTitles(
				AppData.labels[left],
				AppData.labels[right]);
	}

	private RankEntry[] parseRankRecords(GameDataRecord[] records) {
		RankEntry[] parsed = new RankEntry[records.length];
		for (int i = 0; i < parsed.length; i++) {
			GameDataRecord record = records[i];
			parsed[i] = new RankEntry();
			parsed[i].userId = record.getFriendId();
			parsed[i].recordId = record.getNumber();
			parsed[i].visitorCount = (int) record.getLong("v1");
			parsed[i].hotelName = record.getString("s0");
			parsed[i].country = record.getString("country");
			parsed[i].userName = record.getString("t_user.name");
			parsed[i].photo = Image
					.createImage(record.getBytes("d0"));
			// s1 holds "year,month,day,money" in the order uploadHotelThumbnail writes it; a
			// missing field or non-numeric text throws and fails the whole request.
			String[] dateParts = StringUtil.splitTrimmed(
					record.getString("s1"), ",");
			parsed[i].year = Integer.parseInt(dateParts[0]);
			parsed[i].month = Integer.parseInt(dateParts[1]);
			parsed[i].day = Integer.parseInt(dateParts[2]);
			parsed[i].money = Long.parseLong(dateParts[3]);
		}
		return parsed;
	}

	private void uploadHotelThumbnail(RalrarexService ralrarexService) throws Exception {
		// ints[11], ints[12] and ints[13] become the year, month and day fields that
		// parseRankRecords reads back.
		String dateString = this.appData.gameProperty.ints[11] + ","
				+ this.appData.gameProperty.ints[12] + ","
				+ this.appData.gameProperty.ints[13];
		GameDataRecord thumbnailRecord = new GameDataRecord((byte) 0);
		// v0 repeats the ints[11] value so fetchHotelListings can search around it.
		thumbnailRecord.setLong("v0",
				this.appData.gameProperty.ints[11]);
		thumbnailRecord.setString("s0",
				this.appData.gameProperty.strings[0]);
		thumbnailRecord.setString("s1", dateString + ","
				+ this.appData.gameProperty.longs[0]);
		thumbnailRecord.setBytes("d0", thumbnail);
		// d1 carries the saved game record at loadSlot + 1; a visitor's downloadFriendHotel stores
		// these bytes.
		thumbnailRecord.setBytes("d1",
				(RecordStore.readRecord(0, AppData.loadSlot + 1)));
		thumbnailRecord.setLong("is_alive", 1L);
		ralrarexService.syncRecord(thumbnailRecord);
		thumbnail = null;
	}

	private void fetchHotelListings(RalrarexService ralrarexService) throws Exception {
		// Lightweight first query: only friendid, number and v0, centred on the player's ints[11]
		// with bounds five below and five above.
		GameDataRecord[] visitCountRecords = RalrarexService.searchRecords(
				"friendid, number, v0",
				"pid=999, ban=0, is_alive=1, reg_friend=1",
				"v0",
				this.appData.gameProperty.ints[11],
				this.appData.gameProperty.ints[11] - 5,
				this.appData.gameProperty.ints[11] + 5,
				"50,50");
		// The session key is parsed as the player's own friend id; a non-numeric key throws and
		// the request ends in phase 3.
		int ownerId = Integer.parseInt(ralrarexService.getSessionKey());
		// selection weight of each record; the player's own hotel keeps 0
		int[] weights = new int[visitCountRecords.length];
		for (int index = 0; index < visitCountRecords.length; index++) {
			if (visitCountRecords[index].getFriendId() != ownerId) {
				weights[index] = 100;
			}
		}
		Vector<GameDataRecord> selectedHotels = new Vector<GameDataRecord>();
		// Weighted draw without replacement; every non-zero weight is 100, so each other player is
		// equally likely. With weights [100,0,100,100] the total is 300; a target of 150 runs
		// 100,100,200 and picks index 2, whose weight becomes 0, so the next total is 200.
		for (int i = 0; i < maxFriendSlots; i++) {
			int total = 0;
			for (int j = 0; j < weights.length; j++) {
				total += weights[j];
			}
			// Stops early when no candidates remain, leaving entries shorter than three.
			if (total <= 0) {
				break;
			}
			int target = Lib.randomInt(total);
			int runningTotal = 0;
			for (int k = 0; k < weights.length; k++) {
				runningTotal += weights[k];
				if (target < runningTotal) {
					selectedHotels
							.addElement(visitCountRecords[k]);
					weights[k] = 0;
					break;
				}
			}
		}
		// Second pass requests the full display fields only for the chosen records, addressed by
		// friend id and number.
		GameDataRecord[] hotelRecords = new GameDataRecord[selectedHotels
				.size()];
		for (int n = 0; n < selectedHotels.size(); n++) {
			GameDataRecord selectedHotel = selectedHotels
					.elementAt(n);
			hotelRecords[n] = new GameDataRecord(selectedHotel.getFriendId(),
					selectedHotel.getNumber());
			hotelRecords[n].addKey("v1");// visitorCount
			hotelRecords[n].addKey("s0");// hotelName
			hotelRecords[n].addKey("s1");// date and money
			hotelRecords[n].addKey("d0");// photo
			hotelRecords[n].addKey("country");
			hotelRecords[n].addKey("t_user.name");// userName
		}
		entries = parseRankRecords(RalrarexService
				.syncRecords(hotelRecords));
	}

	private void fetchRankings(RalrarexService ralrarexService) throws Exception {
		GameDataRecord[][] rankRecords = RalrarexService
				.rankRecords(
						ralrarexService.getSessionKey(),
						"friendid, number, v1, t_user.name, s0",
						"pid=999, ban=0, is_alive=1",
						"v1",
						String.valueOf(topRankCount));
		for (int i = 0; i < rankRecords.length; i++) {
			// Each row is replaced whole; rows shorter than topRankCount leave the remaining lines
			// blank in draw.
			rankings[i] = new RankEntry[rankRecords[i].length];
			for (int j = 0; j < rankings[i].length; j++) {
				GameDataRecord rankRecord = rankRecords[i][j];
				rankings[i][j] = new RankEntry();
				rankings[i][j].userId = rankRecord.getFriendId();
				rankings[i][j].recordId = rankRecord.getNumber();
				rankings[i][j].visitorCount = (int) rankRecord.getLong("v1");
				rankings[i][j].userName = rankRecord.getString("t_user.name");
				rankings[i][j].hotelName = rankRecord.getString("s0");
				// _rank comes from the rank query; draw hides repeated values so tied rows share
				// one label.
				rankings[i][j].rank = (int) rankRecord.getLong("_rank");
				if (rankings[i][j].userName == null) {
					rankings[i][j].userName = "--";
				}
			}
		}
	}

	private void downloadFriendHotel(RalrarexService ralrarexService) throws Exception {
		// selected is set by isActive just before startRequest(2).
		GameDataRecord friendRecord = new GameDataRecord(selected.userId,
				selected.recordId);
		friendRecord.setString("v1", "v1+1");
		friendRecord.addKey("d1");
		friendRecord.addKey("v1");
		friendRecord = ralrarexService.syncRecord(friendRecord);
		// The friend's d1 bytes overwrite slot loadSlot + 3 and loadGameData then reloads, so the
		// visit plays that hotel.
		byte[] hotelData = friendRecord.getBytes("d1");
		RecordStore.writeRecord(AppData.loadSlot + 3, hotelData);
		this.appData.loadGameData();
	}

	private void startRequest(int type) {
		// State is set before the thread starts; clearing errorMessage keeps an earlier failure
		// from being shown again.
		requestType = type;
		phase = 1;
		errorMessage = null;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * One hotel or ranking row; ranking rows fill only rank, ids, visitorCount, userName and
	 * hotelName.
	 */
	private final class RankEntry {
		public int rank;
		public int userId;
		public int recordId;
		public int visitorCount;
		public String hotelName;
		public int year;
		public int month;
		public int day;
		public long money;
		public String country;
		public String userName;
		public Image photo;

		private RankEntry() {
		}
	}

	@Override
	public final int getProperty(int prop, int index) {
		// Key 0x20000 maps to selectedIndex and 0x30000 to selectedTab; the low 16 bits are
		// dropped, and other keys reach super with those bits cleared.
		switch (prop & 0xffff0000) {
		case 131072:
			return selectedIndex;
		case 196608:
			return selectedTab;
		default:
			return super.getProperty(prop & 0xffff0000, index);
		}
	}

	/**
	 * Leaves mode at 0, the hotel list.
	 */
	public MatchForm() {
		super(904);
	}

	/**
	 * Always yields a ranking form (mode 1); the byte argument is not read.
	 */
	private MatchForm(byte mode) {
		super(904);
		this.mode = 1;
		selectedIndex = 0;
		ready = true;
	}

	@Override
	public final void draw(Graphics graphics) {
		super.draw(graphics);
		// A 240x240 layout is centred on larger views; a 320x480 view shifts it by (40, 120).
		int translateX = offsetX;
		int translateY = offsetY;
		if (formManager.getForm(0) == appData.gameForm) {
			translateY = translateY + offsets[mode][2];
		}
		if (gameView.getWidth() > 240 || gameView.getHeight() > 240) {
			translateX += (gameView.getWidth() - 240) / 2;
			translateY += (gameView.getHeight() - 240) / 2;
		}
		graphics.setTranslate(translateX, translateY);
		try {
			// Nothing is drawn until the first isActive has cleared ready.
			if (!ready) {
				FormBase topForm;
				int formIndex;
				// Under another form, this one is drawn only if the top form is a priority-4
				// SubForm that is wide or has formType equal to mode, and each form between is a
				// wide priority-4 SubForm.
				if (!AppData.isCurrentForm(this)) {
					topForm = formManager.getCurrentForm();
					if (topForm.getPriority() != 4
							|| !((SubForm) topForm).isWide()
							&& ((SubForm) topForm).formType != mode) {
						return;
					}
					// Walks down from the second-highest form until it reaches this one.
					formIndex = formManager.getFormCount() - 2;
					while (formIndex >= 0) {
						topForm = formManager.getForm(formIndex --);
						if (topForm == this) {
							break;
						}
						if (topForm.getPriority() != 4
								|| !((SubForm) topForm).isWide()) {
							return;
						}
					}
				}
				if (isCurrentForm()) {
					// The connect screen replaces the content only until content has been drawn
					// once.
					if (phase != 0 && !drawn) {
						ConnectForm.render(graphics);
					} else {
						drawn = true;
						if (mode == 0) {
							// The returned box is used below as [9] left edge, [6] content top,
							// [7] right edge and [8] bottom.
							int[] window = drawTextBox(graphics, 226,
									220, "全国の旅館", 8, 24, 21, 0);
							graphics.setRgb(60, 100, 200);
							graphics.drawString(
									"訪問する旅館を選びましょう", (float) 120,
									window[6] - 16, 2);
							int entryLeft = window[9];
							int entryTop = window[6] + 2;
							int entryWidth = window[7] - entryLeft;
							graphics.setRgb(51, 25, 18);
							// Three nested fills make a bevelled frame around the three slots,
							// which are 51 pixels apart.
							graphics.fillRect((float) entryLeft,
									(float) entryTop,
									(float) entryWidth, 156);
							graphics.setRgb(108, 57, 46);
							graphics.fillRect((float) entryLeft,
									(float) entryTop,
									(float) (entryWidth - 1), 155);
							graphics.setRgb(168, 95, 80);
							graphics.fillRect((float) (entryLeft + 1),
									(float) (entryTop + 1),
									(float) (entryWidth - 2), 154);
							// All three slots are drawn; those past the end of entries get plain
							// placeholders.
							for (formIndex = 0; formIndex < maxFriendSlots; formIndex++) {
								RankEntry currentEntry = null;
								if (formIndex < entries.length) {
									currentEntry = entries[formIndex];
								}
								graphics.setRgb(131, 68, 55);
								graphics.fillRect((float) (entryLeft + 2),
										(float) (entryTop + 2), 50, 50);
								if (currentEntry != null) {
									// photo
									graphics.drawImage(entries[formIndex].photo,
											entryLeft + 3,
											entryTop + 3);
								} else {
									// empty photo slot
									graphics.setRgb(238, 206, 149);
									graphics.fillRect(
											(float) (entryLeft + 3),
											(float) (entryTop + 3), 48, 48);
								}
								int detailOffset = entryLeft + 54 - 1;
								int detailWidth = window[7] - detailOffset - 2;
								int lineHeight = 16;
								graphics.setRgb(131, 68, 55);
								graphics.fillRect((float) detailOffset,
										(float) (entryTop + 2),
										detailWidth, 50);
								if (currentEntry != null) {
									graphics.setRgb(254, 242, 222);
									graphics.fillRect(
											(float) (detailOffset + 1),
											(float) (entryTop + 2 + 1),
											(float) (detailWidth - 2), 48);
									detailOffset = detailOffset + 10;
									int detailRight = window[7] - 4 - 10;
									int entryTextY = entryTop + 3 + 2;
									graphics.setRgb(60, 100, 200);
									graphics.drawString(currentEntry.hotelName,
											detailOffset, entryTextY);
									graphics.setRgb(30, 30, 30);
									graphics.drawString(currentEntry.userName,
											detailRight - 15,
											entryTextY, 4);
									graphics.setRgb(60, 200, 100);
									graphics.drawString(currentEntry.country,
											detailRight, entryTextY, 4);
									entryTextY = entryTextY + lineHeight;
									graphics.setRgb(30, 30, 30);
									// Year and month are stored from zero and shown plus one.
									graphics.drawString(
											StringUtil.padLeft(String
													.valueOf(1 + currentEntry.year))
													+ "年"
													+ StringUtil.padLeft(String
															.valueOf(1 + currentEntry.month))
													+ "月",
											detailOffset, entryTextY);
									graphics.drawString(formatMoney(currentEntry.money),
											detailRight, entryTextY, 4);
									entryTextY = entryTextY + lineHeight;
									graphics.setRgb(60, 100, 200);
									graphics.drawString("訪問者", detailOffset,
											entryTextY);
									graphics.setRgb(30, 30, 30);
									graphics.drawString(
											currentEntry.visitorCount + " 人",
											detailRight, entryTextY, 4);
									// Touch areas are added only while idle, so taps do nothing
									// during a request.
									if (phase == 0) {
										GameView.addTouchArea(
												graphics,
												10,
												entryLeft,
												entryTop,
												entryWidth,
												54,
												formIndex | 0x20000,
												TouchOption.create(16));
									}
								} else {
									graphics.setRgb(238, 206, 149);
									graphics.fillRect(
											(float) (detailOffset + 1),
											(float) (entryTop + 2 + 1),
											(float) (detailWidth - 2), 48);
								}
								// The cursor marks a slot only while idle; index 3 has no slot and
								// highlights a button instead.
								if (formIndex == selectedIndex && phase == 0) {
									appData.imageResources.sebs[9]
											.draw(graphics,
													window[1] - 12,
													entryTop + 10,
													appData.imageResources.images);
								}
								entryTop = entryTop + 51;
							}
							int buttonY = window[8] + 4;
							graphics.setRgb(0, 0, 0);
							// A button is highlighted when selectedIndex is 3 and selectedTab
							// matches it.
							window = drawButton(graphics, "リストを更新", 65,
									buttonY,
									selectedIndex == 3 && selectedTab == 0
											&& phase == 0,
									selectedIndex == 3 && selectedTab == 0
											&& phase == 0);
							if (phase == 0) {
								// 0x20003 is the selectedIndex key with value 3, and the flags
								// 0x30000 and 0x30001 are the selectedTab key with values 0 and 1.
								GameView.addTouchArea(graphics, 2,
										window[0],
										window[1],
										window[2],
										window[3],
										0x20003,
										TouchOption.create()
												.setFlags(0x30000));
							}
							window = drawButton(graphics,
									"ランキング",
									175, buttonY,
									selectedIndex == 3 && selectedTab == 1
											&& phase == 0,
									selectedIndex == 3 && selectedTab == 1
											&& phase == 0);
							if (phase == 0) {
								GameView.addTouchArea(graphics, 2,
										window[0],
										window[1],
										window[2],
										window[3],
										0x20003,
										TouchOption.create()
												.setFlags(0x30001));
							}
							if (phase != 0) {
								ConnectForm.render(graphics);
							}
						} else {
							if (mode == 1) {
								int[] window = drawTextBox(graphics,
										226, 220, "訪問者ランキング", 8, 24, 21, 4);
								int columnX = window[9] + 10;
								int headerY = window[6] - 16;
								graphics.setRgb(60, 100, 200);
								graphics.drawString("人気の旅館TOP7", columnX,
										headerY);
								graphics.drawString(
										"女将", columnX + 115 + 18, headerY, 2);
								graphics.drawString("訪問者", window[7] - 5,
										headerY, 4);
								int scrollTopStart = window[6] + 11;
								for (int r = 0; r < topRankCount; r++) {
									RankEntry entryObj = null;
									if (r < rankings[0].length) {
										entryObj = rankings[0][r];
									}
									graphics.setRgb(206, 187, 153);
									graphics.drawSegment(
											columnX - 1,
											scrollTopStart + 12,
											window[7] - 10,
											scrollTopStart + 12);
									if (entryObj != null) {
										graphics.setRgb(60, 100, 200);
										// A rank label appears only when it differs from the row
										// above; ranks 1,2,2,4 label rows one, two and four.
										if (r == 0
												|| rankings[0][r - 1].rank != entryObj.rank) {
											graphics.drawString(entryObj.rank
													+ "位", columnX,
													scrollTopStart);
										}
										graphics.setRgb(30, 30, 30);
										graphics.drawString(entryObj.hotelName,
												columnX + 24 + 42, scrollTopStart, 2);
										graphics.setRgb(60, 100, 200);
										graphics.drawString(entryObj.userName,
												columnX + 115 + 18, scrollTopStart, 2);
										graphics.setRgb(30, 30, 30);
										graphics.drawString(
												entryObj.visitorCount + "人",
												window[7] - 10, scrollTopStart, 4);
									}
									// Rows are 21 pixels apart.
									scrollTopStart = scrollTopStart + 0x15;
								}
								scrollTopStart = window[8] + 4;
								String fmtStr;
								// The own-standing line appears only when the query returned a row
								// for the player.
								if (rankings[1].length > 0) {
									RankEntry ownRank = rankings[1][0];
									graphics.setRgb(0, 0, 0);
									fmtStr = "貴方の旅館は <co=60,100,200>"
											+ formatWithCommas((long) ownRank.visitorCount)
											+ "人</co>に訪問され <co=60,100,200>"
											+ ownRank.rank + "位</co>です";
									graphics.drawTextLayout(fmtStr, scrollTopStart);
								}
								if (phase != 0) {
									ConnectForm.render(graphics);
								}
							}
						}
					}
				}
			}
		} catch (Exception exception) {
		} finally {
			// Reset in finally so later forms draw untranslated even when drawing stops early.
			graphics.setTranslate(0, 0);
		}
	}

	@Override
	public final boolean update() {
		try {
			super.update();
			if (mode == 0) {
				// The thumbnail is assigned before the thread starts, so run sees it and uploads
				// it before fetching.
				thumbnail = createPhotoThumbnail();
				startRequest(0);
			} else {
				if (mode == 1) {
					startRequest(1);
				}
			}
			refreshView();
			return true;
		} catch (Throwable throwable) {
			// Lets the IOException from the capture escape without a throws clause.
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public final void setProperty(int prop, int newValue) {
		switch (prop & 0xffff0000) {
		case 131072:
			selectedIndex = newValue;
			break;
		case 196608:
			selectedTab = newValue;
			break;
		default:
			super.setProperty(prop & 0xffff0000, newValue);
		}
	}

	@Override
	public final boolean isActive() {
		super.isActive();
		ready = false;
		// Phase 1 returns at once, so keys are ignored until the worker finishes.
		if (phase != 0) {
			if (phase == 1) {
				refreshView();
				return true;
			}
			if (phase == 2) {
				phase = 0;
				// A finished visit refreshes the game form with the loaded data and closes this
				// form.
				if (requestType == 2) {
					appData.gameForm.update();
					close();
					refreshView();
					return true;
				}
			} else if (phase == 3) {
				phase = 0;
				switchTo(SubForm.createPlainMessage(errorMessage));
				if (mode == 1) {
					close();
					refreshView();
					return true;
				}
			}
		}
		// Wraps before overflow so tick stays non-negative.
		tick = (tick + 1) % 0x7fffffff;
		appData.imageResources.sebs[9].update();
		appData.imageResources.sebs[10].update();
		if (mode == 0) {
			if (canvas.isKeyRepeated(131072)) {
				// Up and down wrap over 0 to 3; up from 0 gives (0 - 1 + 4) % 4 = 3.
				selectedIndex = (selectedIndex - 1 + 4) % 4;
			} else if (canvas.isKeyRepeated(524288)) {
				selectedIndex = (selectedIndex + 1 + 4) % 4;
			}
			if (canvas.isKeyTriggered(1048576)) {
				// On the button row the action depends on selectedTab.
				if (selectedIndex == 3) {
					if (selectedTab == 0) {
						startRequest(0);
					} else if (selectedTab == 1) {
						// The ranking opens as a separate MatchForm.
						switchTo(new MatchForm((byte) 0));
					}
				} else if (selectedIndex < entries.length) {
					selected = entries[selectedIndex];
					startRequest(2);
				}
			} else if (AppData.isSoftKeyPressed(3)) {
				close();
			}
		} else if (mode == 1 && AppData.isSoftKeyPressed(3)) {
			close();
		}
		refreshView();
		return true;
	}

	@Override
	public final boolean isVisible() {
		return true;
	}

	@Override
	public final boolean isFinished() {
		super.isFinished();
		return true;
	}

	@Override
	public void run() {
		try {
			// Runs on the worker thread; login comes first, and a pending thumbnail is uploaded
			// before any request type.
			RalrarexService ralrarexService = RalrarexService.getInstance();
			if (!ralrarexService.isLoggedIn()) {
				ralrarexService.login();
			}
			if (thumbnail != null) {
				uploadHotelThumbnail(ralrarexService);
			}
			if (requestType == 0) {
				fetchHotelListings(ralrarexService);
			} else if (requestType == 1) {
				fetchRankings(ralrarexService);
			} else {
				if (requestType == 2) {
					downloadFriendHotel(ralrarexService);
				}
			}
			// Written last; as phase is volatile, the UI thread that reads 2 also sees the entries
			// or rankings written before it.
			phase = 2;
		} catch (Throwable errorThrowable) {
			// The message is kept for isActive, which shows it when it reads phase 3.
			errorMessage = Http.takeErrorMessage();
			phase = 3;
			worker = null;
		} finally {
			worker = null;
		}
	}

	@Override
	public String toString() {
		return "MatchForm:" + mode;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
