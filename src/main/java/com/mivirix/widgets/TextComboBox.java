/*
 * A drop-down built on a single-group expandable list: the one group row is the header showing the
 * selected text, and its child rows are the items. init builds a one-entry group list and one
 * child list and binds them to a SimpleExpandableListAdapter. addItem and clearItems edit those
 * same lists in place and then notify the adapter. Clicking an item makes it the selection, writes
 * its text into the header, collapses the group and reports to the listener; clicking the header
 * only reports.
 */
package com.mivirix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.mivirix.tileland.full.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class TextComboBox extends ExpandableListView {
  public interface TextComboBoxListener {
    public void onItemClick( TextComboBox comboBox, int itemIndex );
    public void onHeaderClick( TextComboBox comboBox );
  }
        
  /**
   * Holds one map, whose "groupText" value is the header text; every method uses only group 0.
   */
  private ArrayList< HashMap< String, String > >        mGroupList;
  private ArrayList< ArrayList< HashMap< String, String > > > mChildList;
  private TextComboBoxListener mListener;
  private int               mNumItems;
  /**
   * Index into the child list of group 0, or -1 while the list is empty.
   */
  private int               mSelectionIndex; 
        
  public TextComboBox( Context context ) {
    super( context );
    init( context );
  }
    
  public TextComboBox( Context context, AttributeSet attrs ) {
    super( context, attrs );
    init( context );
  }
    
  public TextComboBox( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
    init( context );
  }
    
  /*
   * Adds a new item ( "str" ), at the bottom of the list.
   */
  public void addItem( String str ) {
    final HashMap< String, String > item = new HashMap< String, String >();
    item.put( "itemText", str );
    mChildList.get( 0 ).add( item );
        
    // Only the first added item becomes the selection and header text; adding "A" then "B" leaves
    // the header "A" and the index 0.
    if ( mNumItems == 0 ) {
      mSelectionIndex = 0;
      mGroupList.get( 0 ).put( "groupText", str );
    }        
        
    ++mNumItems;        
    ( ( SimpleExpandableListAdapter )getExpandableListAdapter() ).notifyDataSetChanged();
  }
    
  /*
   * Removes all items from the list.
   */
  public void clearItems() {		
    // Clears the list object the adapter was built on, so notifying the adapter afterwards empties
    // the view.
    mChildList.get( 0 ).clear();
    mGroupList.get( 0 ).put( "groupText", "" );
    mNumItems       = 0;
    mSelectionIndex = -1;
    ( ( SimpleExpandableListAdapter )getExpandableListAdapter() ).notifyDataSetChanged();
  }
    
  /*
   * Returns the item ( str ) currently selected.
   */
  public String getSelectedItem() {
    // Guard needed because mSelectionIndex is -1 with no items, and get(-1) would fail.
    if ( mNumItems <= 0 ) {
      throw new IllegalStateException( "TextComboBox: No Items found" );
    }

    return mChildList.get( 0 ).get( mSelectionIndex ).get( "itemText" );
  }

  /*
   * Returns the index of the item ( str ) currently selected.
   */
  public int getSelectedItemIndex() {
    return mSelectionIndex;
  }
    
  /*
   * Collapses the list.
   */
  public void collapse() {
    collapseGroup( 0 );
  }
    
  /*
   * Expands the list.
   */
  public void expand() {
    expandGroup( 0 );
  }
    
  /*
   * Sets the callback.
   */
  public void setTextComboBoxListener( TextComboBoxListener l ) {
    mListener = l;
  }
    
  /*
   * Initializes the internal members.
   */
  private void init( Context context ) {
    setCacheColorHint( 0 );                
        
    mGroupList = new ArrayList< HashMap< String, String > >();
    final HashMap< String, String > group = new HashMap< String, String >();
    group.put( "groupText", "" );
    mGroupList.add( group );

    mChildList = new ArrayList< ArrayList< HashMap< String, String > > >();
    mChildList.add( new ArrayList< HashMap< String, String > >() );

    // The adapter keys "groupText" and "itemText" must match the keys written by addItem,
    // clearItems and the click handler, or rows show no text.
    final ExpandableListAdapter adapter = 
    	new SimpleExpandableListAdapter( context, mGroupList,
    			R.layout.text_combo_box_header, new String[] { "groupText" },
    			new int[] { R.id.textComboBox_headerText },
    			mChildList,
    			R.layout.text_combo_box_item,
    			new String[] { "itemText" },
    			new int[] { R.id.textComboBox_itemText }
    	);        
        
    setAdapter( adapter );        
    // Null removes the expand/collapse arrow from the header row.
    setGroupIndicator( null );
        
    setOnChildClickListener( new OnChildClickListener() {
  	  public boolean onChildClick( ExpandableListView parent, View view, int groupPosition, int childPosition, long id ) {
  		  mGroupList.get( 0 ).put(
  				  "groupText",
  				  mChildList.get( 0 ).get( childPosition ).get( "itemText" ) );
          // The selection follows the clicked child's position, which is the same as its index in
          // mChildList.get( 0 ).
          mSelectionIndex = childPosition;  			  
  		  parent.collapseGroup( groupPosition );
  		  
  		  if ( mListener != null )
  			  mListener.onItemClick( ( TextComboBox )parent, childPosition );

  		  return false;
  	  }
    } );

    setOnGroupClickListener( new OnGroupClickListener() {
      public boolean onGroupClick( ExpandableListView parent, View view, int groupPosition, long id ) {			
        if ( mListener != null )
          mListener.onHeaderClick( ( TextComboBox )parent );

        // Returning false leaves the click unhandled, so the view still expands or collapses the
        // group as it normally does.
        return false;                
      }
    } );
        
    mNumItems       = 0;
    mSelectionIndex = -1;
    // No listener until setTextComboBoxListener is called; both click handlers check for null.
    mListener       = null;             
  }    
}
