/*
 * Collects log entries, uploads them, and writes them back through b_2.a when the upload does not
 * succeed. A mode code kept through cn.com.chinatelecom.account.api.e.c decides what is sent: -2
 * stops uploads, -1 keeps only filtered entries, and 0 sends everything. Each upload runs in a
 * Runnable handed to a_2.a. The Runnable merges cached entries with new ones into one queue, trims
 * it to ten and sends it. A reply whose "code" is 0 leads to c(Context); any other reply writes
 * the queue back for the next run.
 */
package cn.com.chinatelecom.account.a;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.e.g;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class c extends cn.com.chinatelecom.account.api.d.a_2 {

  private static final String b = "";

  private static void a(Context context, int code) {
    try {
      cn.com.chinatelecom.account.api.e.c.a(context, b, code);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps "OFF" to -2 and "ERROR" to -1; any other state stores 0, which turns full uploads back
   * on.
   */
  public static void a(Context context, String state) {
    int code = 0;
    switch (state) {
      case "OFF":
        code = -2;
        break;
      case "ERROR":
        code = -1;
        break;
    }

    a(context, code);
  }

  public static void a(Context context, List<String> msgs) {
    final int code = b(context);
    if (code == -2) {
      // 关闭上传
      return;
    }

    b(context, msgs, code);
  }

  private static int b(Context context) {
    // If the read throws, the mode stays 0, so a failed read falls back to uploading everything.
    int result = 0;
    try {
      result = cn.com.chinatelecom.account.api.e.c.b(context, b, 0);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return result;
  }

  private static String b(Context context, String msg) {
    return a_2.a(context, g.c(), msg);
  }

  /**
   * 以同步的方式收集本地缓存日志，加上新扩增日志上传到日志后台
   *
   * @param code 0:全部上传日志 -1:仅上传缓存中的错误日志
   */
  private static void b(final Context context, final List<String> msgs, final int code) {
    // The whole collect, send and fall-back cycle runs in this Runnable; any Throwable is printed
    // and dropped, so callers never see a failure.
    cn.com.chinatelecom.account.api.d.a_2.a(
        new Runnable() {
          @Override
          public void run() {
            try {
              Queue<String> logQueue = c(context, msgs, code);
              if (logQueue.isEmpty()) {
                return;
              }
              String msg = b(context, logQueue);
              JSONObject result = null;
              int resultCode = -1;
              try {
                if (!TextUtils.isEmpty(msg)) {
                  // A blank or unparsable reply leaves resultCode at -1, which takes the fall-back
                  // branch below.
                  result = new JSONObject(msg);
                  resultCode = result.getInt("code");
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              if (result != null && resultCode == 0) {
                c(context);
                logQueue.clear();
              } else {
                // On failure the same queue is written back, so its entries are read again on the
                // next run and merged with later messages.
                b(context, logQueue, code);
              }
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        });
  }

  private static void b(Context context, Queue<String> logQueue, int code) {

    JSONArray jsonArray = new JSONArray();
    if (logQueue != null && !logQueue.isEmpty()) {
      int logCount = 0;
      Iterator<String> logIterator = logQueue.iterator();
      while (logIterator.hasNext()) {
        String item = logIterator.next();
        try {
          JSONObject jsonObject = new JSONObject(item);

          // In mode -1 some entries are filtered out again here; skipped entries do not advance
          // logCount, because continue bypasses the increment.
          if (code == -1 && jsonObject.getInt("") == 0) {
            // 因错误日志上传,需要放弃正常日志
            continue;
          } else {
            jsonArray.put(jsonObject);
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        if (++logCount > 10) {
          break;
        }
      }
    }

    String result = "";
    if (jsonArray.length() > 0) {
      String before = jsonArray.toString();
      try {
        // If there are no entries, or Helper.eneulret throws, result stays empty and b_2.a is not
        // called.
        result = Helper.eneulret(before);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (!TextUtils.isEmpty(result)) {
      b_2.a(context, result);
    }
  }

  /**
   * Synchronized so that concurrent runs read b_2.a and make the write that follows one at a time.
   */
  private static synchronized Queue<String> c(
      final Context context, final List<String> msgs, final int code) {
    Queue<String> logQueue = new ConcurrentLinkedQueue<String>();
    String cacheLog = b_2.a(context);
    if (!TextUtils.isEmpty(cacheLog)) {
      // The cached string goes through api.a.c.a and then Helper.dneulret before it is parsed as a
      // JSON array.
      cacheLog = new String(Helper.dneulret(cn.com.chinatelecom.account.api.a.c.a(cacheLog)));
      try {
        JSONArray array = new JSONArray(cacheLog);
        JSONObject json;
        // At most eleven cached items are taken (i runs 0 to 10); an item that is not an object
        // throws, which ends the loop and skips the b_2.a call below.
        for (int i = 0, len = array.length(); i < len && i <= 10; i++) {
          json = array.getJSONObject(i);
          if (json != null) {
            logQueue.add(json.toString());
          }
        }

        b_2.a(context, "");

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Mode -1 adds only the new messages that pass the lookup, mode 0 adds all of them, and any
    // other mode adds none.
    if (code == -1) {
      // 仅上传缓存+ 现log中出错的日志
      for (String item : msgs) {
        try {
          JSONObject jsonObject = new JSONObject(item);
          if (jsonObject.getInt("") != 0) {
            logQueue.add(item);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (code == 0) {
      // 正常日志的情况下
      logQueue.addAll(msgs);
    }
    // 只取10条
    while (logQueue.size() > 10) {
      // Polling removes from the head, so the oldest entries go first, cached ones before new
      // ones: 11 cached plus 3 new gives 14, and four cached entries are dropped.
      logQueue.poll();
    }
    return logQueue;
  }

  private static String b(Context context, Queue<String> logQueue) {

    JSONArray jsonArray = new JSONArray();
    // msg starts as the empty array text, so if Helper.guulam or the URL encoding throws, that
    // text is what gets sent.
    String msg = jsonArray.toString();
    if (!logQueue.isEmpty()) {

      Iterator<String> logIterator = logQueue.iterator();
      while (logIterator.hasNext()) {
        String item = logIterator.next();
        try {
          JSONObject jsonObject = new JSONObject(item);
          jsonArray.put(jsonObject);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if (jsonArray.length() > 0) {
      String before = jsonArray.toString();
      if (!TextUtils.isEmpty(before)) {
        try {
          msg = URLEncoder.encode(Helper.guulam(context, before), "UTF-8");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      // An empty return makes the Runnable treat the send as failed.
      return "";
    }
    // The encoded payload goes to a_2.a along with g.c(), and the string that call returns is the
    // reply parsed in the Runnable.
    msg = b(context, msg);
    return msg;
  }

  private static void c(Context context) {

    b_2.a(context, "");
  }
}
