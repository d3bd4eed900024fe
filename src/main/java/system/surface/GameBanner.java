/*
 * Draws an in-app banner in this surface's area whenever the AdMob view is absent or not yet ready
 * to show. draw may request an ad load after ten seconds. While no ad load is requested, it
 * reloads the banner image from the banner.dat archive when none is loaded or every twenty
 * seconds, picking from the available images other than the current one. It scales the image to
 * the area and registers a touch area tagged with currentIndex. onTouch handles action 5: a
 * keyCode of 0 shares an introduction text through a chooser, and any other keyCode opens the
 * market URL. Once the ad is ready, draw frees the banner image.
 */
package system.surface;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import java.util.Random;
import java.util.Vector;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.common.cfg.Config;

import surface.TouchEffectManager;

import system.RalrarexText;

public class GameBanner extends SurfaceBase 
{
  //############################################################################
  // インスタンス
  
  protected static GameBanner instance;      // インスタンス
  
  //############################################################################
  // 内部フィールド

  // 出現する広告ファイルの一覧
  protected static final String[] bannerFiles = {"friend_banner.png", "market_banner.png"};

  /**
   * Static, and freed through releaseBannerImage whenever the banner is hidden or a reload fails.
   */
  protected static Image bannerImage;     // バナー画像
  
  /**
   * Set only after a successful pick; draw reloads once more than 20000 ms have passed since then.
   */
  protected long lastLoadTime;            // 最後に画像を読み込んだ時間
  protected String bannerText;            // バナーのテキスト

  protected IApplication app;
  protected Canvas canvas;
  protected TouchEffectManager touchEffects;
  protected Random random;
  /**
   * -1 means no image is chosen. The current index is left out of the next pick so that the image
   * changes.
   */
  protected int currentIndex;
  /**
   * The ad load is requested no earlier than 10000 ms after construction.
   */
  protected long startTime;
  /**
   * False when isUnsupported is true, which keeps draw from ever calling adMobView.load.
   */
  protected boolean bannerEnabled;
  
  //############################################################################
  // コンストラクタ
  
  private GameBanner()
  {
    this.app = IApplication.getInstance();
    this.canvas = Canvas.getInstance();
    touchEffects = TouchEffectManager.getInstance();
    random = new Random();
    currentIndex = -1;
    
    startTime = System.currentTimeMillis();
    bannerEnabled = !isUnsupported();
  }

  public static GameBanner getInstance()
  {
    if(instance==null) { instance = new GameBanner(); }
    return instance;
  }
  
  //############################################################################
  // 内部メソッド
  
  //==========================================================================
  // バナーを表示できない条件を満たしているかチェックします。
  
  private boolean isUnsupported()
  {
    boolean flag = false;
    
    String str = "端末名 = " + Build.MODEL;
    Log.notifyListener();
    
    String[] unsupportedDevices = { };                                  
    for(int i=0; i<unsupportedDevices.length; i++)
    {
      if(Build.MODEL.equals(unsupportedDevices[i])) { flag = true; return flag; }
    }
    
    // With the device list empty, the result depends only on app.isAdAvailable().
    if(!app.isAdAvailable()) flag = true;

    return flag;
  }

  //==========================================================================
  // 広告画像を解放します。

  private void releaseBannerImage()
  {
    if(bannerImage!=null) { bannerImage.dispose(); }
    bannerImage = null;
    // Resetting the index makes every image eligible again at the next pick.
    currentIndex = -1;
  }

  //############################################################################
  // UI処理

  @Override
  protected final void onTouch(TouchEvent te) 
  {
    TouchComponent v = te.component;
    
    if(te.action==5)
    {
      if(v.keyCode == 0)
      {
        // The shared text is bannerText, read from friend_banner.txt, followed by a fixed link
        // line.
        String text = bannerText + "\n"
                      + "http://game-maker.example/friend/?gm=999&dl=store\n\n";
        
        // 共有インテントでアプリを紹介する
        IApplication application = IApplication.getInstance();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,text);
        try 
        {
          // A missing share target raises ActivityNotFoundException, which is ignored so the
          // banner stays usable.
          application.startActivity(Intent.createChooser(intent, RalrarexText.localize("お友達にこのアプリを紹介")));
        } 
        catch(ActivityNotFoundException e) 
        {
          // none
        }
      }
      else 
      {
        Canvas.openUrl(Config.MARKET_URL);
      }
    }
  }

  @Override
  public final void draw(Graphics g) 
  {
    try
    {
      // UI表示中の場合は無動作
      SurfaceManagerBase sms = canvas.getSurfaceManager();
      // Returns before drawing while the surface manager is showing, leaving the image and the
      // timers as they were.
      if(sms!=null && sms.isShowing()) { return; }
      
      // バナーを表示するか否かを決定
      boolean showFlg = false;
      // The banner is considered only while its top edge lies within the screen height.
      if(Canvas.getScreenHeight()>getY())
      {
        AdMobView adMobView = canvas.getAdMobView();
        showFlg = adMobView==null || !adMobView.isReadyToShow();
      }
      
      if(showFlg)
      {
        AdMobView adMobView = canvas.getAdMobView();
        
        // 一定の時間が経過したら広告を読み込む
        if(bannerEnabled && adMobView!=null && !adMobView.isLoadRequested() && System.currentTimeMillis()-startTime>=10000) 
        {
          // Called at most once, because the condition first checks that no load has been
          // requested yet.
          adMobView.load();       
        }

        // イメージが読み込まれていない場合 or 前回の読み込みから一定の時間が経過した場合
        if(adMobView==null || !adMobView.isLoadRequested())
        {
          // Example: an image loaded at t=0 is replaced on the first draw after t=20000 ms, as
          // long as no ad load has been requested.
          if(GameBanner.bannerImage==null || System.currentTimeMillis()-lastLoadTime>20000)
          {
            JarInflater jarInflater = null;
            try 
            {
              jarInflater = new JarInflater(Storage.readRecord(false,"banner.dat"));
              bannerText = new String(jarInflater.read("friend_banner.txt"));
              Vector<Integer> bannerCandidateIndices = new Vector<Integer>();
              for(int i=0; i<bannerFiles.length; i++)
              {
                // Index 0 is eligible even when no image is loaded; other indices need an image
                // already loaded. The current index is excluded, and the entry must exist in the
                // archive. Example: the first pick can only be 0, the next only 1, then 0 again,
                // so the two images alternate.
                if( (GameBanner.bannerImage!=null || i==0)
                        && i!=currentIndex && jarInflater.getEntrySize(bannerFiles[i])!=-1)
                {
                  bannerCandidateIndices.addElement(new Integer(i));
                }
              }
              
              // The old image is released before the pick. If no candidate exists, bannerImage
              // stays null and the next draw retries at once, now with currentIndex -1 so index 0
              // qualifies.
              releaseBannerImage();
              if(bannerCandidateIndices.size()>0)
              {
                // The remainder lies between -(size-1) and size-1, so Math.abs gives an index from
                // 0 to size-1 without overflow.
                currentIndex = bannerCandidateIndices.elementAt(Math.abs(random.nextInt()%bannerCandidateIndices.size()));
                GameBanner.bannerImage = Image.createImage(jarInflater.read(bannerFiles[currentIndex]));
                lastLoadTime = System.currentTimeMillis();
              }
            }
            catch(Throwable e)
            {
              // 読み込みに失敗した場合は画像を解放する
              releaseBannerImage();
            }
            finally 
            {
              if(jarInflater!=null) { jarInflater.close(); }
            }
          }
        }
        
        // バナーの描画
        g.setRgb(0, 0, 0);
        // The area is filled black on every frame, even when no image is loaded.
        g.fillRect(getX(), getY(), getWidth(), getHeight());

        if(bannerImage!=null)
        {
          // Scales to the area height while keeping the aspect ratio, then centres horizontally.
          // Example: a 100x20 image in a 300x40 area scales by 2 to 200x40 at an x offset of 50.
          float scaleY = (float)getHeight()/bannerImage.getHeight();
          float sizeX = bannerImage.getWidth()*scaleY;
          float sizeY = bannerImage.getHeight()*scaleY;
          float imageX = getX()+(getWidth()-sizeX)/2;
          float imageY = getY();

          if(isUntouched(0))
          {
            // 普通に描画するだけ。
            g.drawImageRect(bannerImage,imageX,imageY,sizeX,sizeY,0,0,bannerImage.getWidth(),bannerImage.getHeight());
          }
          else 
          {
            // タッチ中はエフェクトをかけて描画する
            g.pushState(1,240,15);
            g.drawImageRect(bannerImage,imageX,imageY,sizeX,sizeY,0,0,bannerImage.getWidth(),bannerImage.getHeight());
            g.popState();
          }

          // タッチ領域の登録
          addTouchArea(
                        0,                       // 領域番号
                        (int)(imageX-getX()),    // X
                        (int)(imageY-getY()),    // Y
                        (int)sizeX,              // 幅
                        (int)sizeY,              // 高さ
                        currentIndex,            // バナー番号
                        null);
        }
      }
      else 
      {
        // 広告を表示しない場合は解放する
        releaseBannerImage();
      }
    }
    catch(Throwable t)
    {
      // rethrow always throws, so the throw here is never reached; checked exceptions from drawing
      // pass through unwrapped.
      throw rethrow(t);
    }
  }

  //############################################################################
  // フィールドのセッターメソッドです。

  @Override public final boolean    isBlocking()          { return false; }
  @Override public final void       onRemove() {}

  //==========================================================================
  // 例外をそのまま投げ直します。

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked, so any Throwable, including a checked exception, is thrown as it
    // is without being wrapped.
    throw (T)thrown;
  }
  
}
