package net.pelratra.android.kairoclub;

/**
 * アプリケーション リソースは（前後連結して）すべてここに設定されます。
 */
public final class R {

  public static final class anim {
  }

  public static final class array {
  }

  public static final class attr {
  }

  public static final class color {
  }

  public static final class dimen {
  }

  public static final class drawable {
  }

  public static final class id {
  }

  public static final class integer {
  }

  public static final class layout {
  }

  public static final class plurals {
  }

  public static final class raw {
  }

  public static final class string {
  }

  public static final class style {
  }

  public static final class styleable {

    public static final int[] attrs0to1 = {
      2130771968, 2130771969
    };

    public static final int[] attrs2to3 = {
      2130771970, 2130771971
    };

    public static final int[] attrs4to7 = {
      2130771972, 2130771973, 2130771974, 2130771975
    };

    public static final int[] attrs8to9 = {
      2130771976, 2130771977
    };

    public static final int[] attrs10to14 = {
      2130771978, 2130771979, 2130771980, 2130771981, 2130771982
    };

    public static final int[] attrs15to16 = {
      2130771983, 2130771984
    };

    public static final int[] attrs17to20 = {
      2130771985, 2130771986, 2130771987, 2130771988
    };

    public static final int[] attrs21to23 = {
      2130771989, 2130771990, 2130771991
    };

    public static final int[] attrs24to29 = {
      2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997
    };

    public static final int[] attrs30to39 = {
      2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003,
      2130772004, 2130772005, 2130772006, 2130772007
    };

    public static final int[] attrs40 = {
      2130772008
    };

    public static final int[] attrs41to47 = {
      2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014,
      2130772015
    };

    public static final int[] attrs48to50 = {
      2130772016, 2130772017, 2130772018
    };

    public static final int[] attrs51to54 = {
      2130772019, 2130772020, 2130772021, 2130772022
    };

    public static final int[] attrs55to56 = {
      2130772023, 2130772024
    };
  }

  public static final class xml {
  }

}
