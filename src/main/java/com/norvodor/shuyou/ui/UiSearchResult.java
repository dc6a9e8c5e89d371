/*
 * Shows the details of one book, found by the ISBN passed in the launching intent under
 * "bookisbn", and lets the reader recommend it. onCreate binds the header and detail views, then
 * starts an async request as task 2200. Its text result arrives in onTaskComplete(int, String),
 * where a background thread parses it into the shared book field and then signals a Handler that
 * fills the text views and asks for the cover image. BookSearchHandler, registered with
 * setHandler, puts any bitmap carried by a what-5 message into the cover view. The recommend
 * button posts the ISBN and name as task 1071, whose reply is checked in onTaskComplete(int,
 * BaseMessage).
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.widget.BookXmlPull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class UiSearchResult extends BaseUi {
	
	/**
	 * Registered with the base class through setHandler in onCreate, so it receives the messages
	 * handled in BookSearchHandler.
	 */
	private BaseHandler mHandler; 
	
	private ImageView img_head_ico;      
	private ImageView img_head_link_1;   
	private ImageView img_head_link_2; 
	private TextView tv_head_title;
	
	private TextView bookName = null;
	private TextView isbn = null;
	private TextView author = null;
	private TextView publisher = null;
	private TextView introduce = null;
	private Button recommend;
	
	/**
	 * Assigned by the parser thread in onTaskComplete and read by the view-filling handler and by
	 * doRecommendTask; it stays null until parsing finishes.
	 */
	private Book book = null;
	/**
	 * Taken from the launching intent and used both in the lookup URL and as the isbn parameter of
	 * the recommend request.
	 */
	private String bookIsbn;
	private ImageView bookCover;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 this.setContentView(R.layout.search_book_main);
		 
		 initHeadView();
		 setHeadTitle("扫描结果");
		 
		 mHandler = new BookSearchHandler(this);
		 setHandler(mHandler);
		 
		 Intent intent = getIntent();
		 // The intent must carry extras with a "bookisbn" CharSequence, because both getExtras()
		 // and the value are dereferenced here.
		 bookIsbn = intent.getExtras().getCharSequence("bookisbn").toString();
		 // init binds the detail views before the request starts, so the result handler can find
		 // them later.
		 init();
		 
		 try
		 {
			 // The load bar shown here is hidden again when task 2200 completes in onTaskComplete.
			 showLoadBar("努力加载中...");
			 final String url= "http://api.douban.com/book/subject/isbn/"+bookIsbn;
			 // Task id 2200 routes the response to the case 2200 branch of onTaskComplete(int,
			 // String).
			 doTaskAsync(2200, url);
		 }
		 catch(Exception e)
		 { 
			 e.printStackTrace();
		 }		 
	}
	
	private void initHeadView()
	{
		MyClickListener clickListener = new MyClickListener(); 
		
		img_head_ico = (ImageView)findViewById(R.id.img_head_bar_icon); 
		img_head_ico.setOnClickListener(clickListener); 
		
		img_head_link_1 = (ImageView)findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener); 
		img_head_link_1.setVisibility(View.GONE);
		
		img_head_link_2 = (ImageView)findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);  
		img_head_link_2.setVisibility(View.GONE);
		
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener); 
	}
	
	private void setHeadTitle(String title)
	{
		// Looks the title view up again, so the title can be set even if initHeadView has not
		// stored it.
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	
	
	private void init()
	{
		bookCover = (ImageView)super.findViewById(R.id.book_cover);
		bookName = (TextView)super.findViewById(R.id.bookname);
		isbn = (TextView)super.findViewById(R.id.isbn);
		author =  (TextView)super.findViewById(R.id.author);
		publisher = (TextView)super.findViewById(R.id.publisher);
		introduce = (TextView)super.findViewById(R.id.introduce);
		recommend = (Button)super.findViewById(R.id.recommend_but);
		
		this.recommend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRecommendTask();
			}
		});
	}
	
	private void doRecommendTask()
	{
		HashMap<String, String> Params = new HashMap<String, String>();
		Params.put("isbn",bookIsbn);
		// The name falls back to an empty string while the lookup is unfinished or gave no name;
		// for example, a tap before parsing completes sends the ISBN with name "".
		Params.put("name",book == null || book.getBook_name() == null ? "" : book.getBook_name());
		
		try
		{
			 // Task id 1071 sends the reply to onTaskComplete(int, BaseMessage), which toasts a
			 // thanks on code "10000".
			 doTaskAsync(1071, "http://api.bookapp.example:6001/book/readerRecommend", Params );
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	// get data
	public void onTaskComplete(int taskId, String httpResult)
	{
		super.onTaskComplete(taskId,httpResult);
		
		switch(taskId)
		{
			case 2200 :
				// Hides the load bar shown in onCreate before the result is parsed.
				hideLoadBar( null );
				
				// Created here, so it runs on the looper of the thread calling onTaskComplete. It
				// reads book only after the parser thread has assigned it. Each missing field gets
				// a placeholder label, except the ISBN, which is printed as is.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						
						
						if(book.getBook_name() != null)
							bookName.setText("书名："+ book.getBook_name());
						else
							bookName.setText("书名：未知");
						isbn.setText("ISBN："+ book.getIsbn());
						if(book.getAuthor() != null)
							author.setText("作者："+ book.getAuthor());
						else
							author.setText("作者：未知");
						
						// A cover is only requested when the parsed book has an image URL.
						String imageUrl = book.getCover_image();
						if(  imageUrl != null )
						  loadImage(imageUrl);
						if(book.getPublisher() != null)
							publisher.setText("出版社："+ book.getPublisher());
						else
							publisher.setText("出版社：未知");
						if(book.getBrief_introduction() != null)
							introduce.setText(book.getBrief_introduction());
						else
							introduce.setText("暂无");
					}
				};
				
				// getBytes uses the platform default charset, so the XML text is encoded that way
				// before parsing.
				InputStream input = new ByteArrayInputStream(httpResult.getBytes());
				// parse the XML off the UI thread, then update the views through the handler
				new Thread() {
					public void run() {
						// The shared field is assigned before sendEmptyMessage, so handleMessage
						// reads the parsed book.
						book = BookXmlPull.XmlPull(input);
						handler.sendEmptyMessage(0);
					};
				}.start();
				
				break;
			default:
				  
				break;
		}
	}
	
	@Override
	public void onTaskComplete(int taskId, BaseMessage message)
	{	
		super.onTaskComplete(taskId, message);
		
		switch(taskId)
		{
		case 1071:
			
			// Only code "10000" shows the thanks toast; any other code falls through to default
			// and does nothing.
			if(message.getCode().equals("10000"))
			{	
				toast("感谢您的推荐！");
				break;
			}
		default:
			
			break;
		}
	}
	
	@Override
	public void onTaskComplete(int taskId)
	{
		super.onTaskComplete(taskId);
	}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item) {  
    // Up/home closes the screen and reports the item as handled; any other item goes to the base
    // class, whose result is returned.
    boolean handle = true;       
    
    switch (item.getItemId()) {
    	case android.R.id.home:
    		this.finish();
			break;
    	default:
            handle = super.onMenuItemSelected(featureId, item);
            break;
    }

    return handle;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
   return super.onCreateOptionsMenu(menu);
}
	
	/**
	 * Handles what-5 messages by putting the bitmap in obj into the cover view; imgUrl keeps the
	 * message's "data" string.
	 */
	private class BookSearchHandler extends BaseHandler 
	{
		private String imgUrl;
		
		public BookSearchHandler( BaseUi ui)
		{
			super(ui);
		}
		
		@Override
	    public void handleMessage(Message msg)
	    {
	    	super.handleMessage(msg);
	    	
	    	try
	    	{
				switch(msg.what)
				{
					case 5: 
						imgUrl = msg.getData().getString("data");   

						// Both checks stop a message with no bitmap, or one that arrives before
						// init binds bookCover, from throwing.
						if( bookCover != null && msg.obj != null )
							bookCover.setImageBitmap((Bitmap)msg.obj);  
							
				        break;		    					
				    default:
				    	break;
				} 
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		// Any error while handling is printed and also shown to the user as a toast.
	    		ui.toast(e.getMessage());
	    	}
	    }
	}
	
	/**
	 * Tapping the header icon or title closes the screen; the two hidden header images fall to the
	 * default branch and do nothing.
	 */
	private class MyClickListener implements View.OnClickListener{

		 public void onClick(View v)
		 {
		    switch(v.getId())
		    {  
			    case R.id.img_head_bar_icon:  
			    case R.id.tv_head_bar_title:  
			    	
			    	UiSearchResult.this.finish(); 
			    	break;
			    	
			    default:  
			    	
			    	break;
			 } 
		} 
   }  
}
