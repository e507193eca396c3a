/*
 * Shows a static about screen with translucent system bars, a title and an up arrow, and one
 * TextView filled with HTML text whose anchors can be tapped. The up arrow and the single item of
 * the inflated menu both just finish the activity, returning to the screen that started it.
 */
package com.lanrivia.so.yunso;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    private TextView text1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setTitle("关于云搜");
        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        text1=findViewById(R.id.about_textView);
        // The HTML is built by concatenation and parsed once by Html.fromHtml, with the last two
        // anchors appended inside that call.
        String strtemp="<h3>当前版本：1.0 beta<br /><br />更新时间：2016-01-11</h3>";
        strtemp+="云搜是一款基于百度云的搜索软件，所有内容来自互联网，云搜只收录用户的公开分享链接，";
        strtemp+="理论上可搜索百度云上的所有分享资源，包括但不限于电影、软件、素材、教程、书籍、文档、音乐等等。";
        strtemp+="<br /><br />云搜所有结果来自非人工检索，云搜无法确保资源的真实性和有效性。对于安装程序如exe程序和apk程序务必";
        strtemp+="在确保安全的情况下再安装<br />";
        strtemp+="<br />云搜不确保所有资源都有效，如果搜索到的结果失效了，你可以：<br />";
        strtemp +="1.查看该用户的所有分享，有可能还有惊喜哦";
        strtemp +="<br />2.使用云搜电脑版，可一键检测失效链接，还有更多功能哦";
        strtemp+="<br /><br />网页版：<a href='http://so.yunso.example'>http://so.yunso.example</a>";
        text1.setText(Html.fromHtml(strtemp+"<br /><br />博客地址：<a href='http://www.yunso.example'>http://www.yunso.example</a>"));
        // Without LinkMovementMethod the anchors would still look like links, but tapping them
        // would do nothing.
        text1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both cases finish the activity, and the superclass call still runs afterwards, so its
        // return value is the one passed back.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.myhome:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
