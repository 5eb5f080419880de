/*
 * Holds a two-level string map (resource name to item name to value) plus a second map of the same
 * shape used as configuration. The configuration is used two ways: applyValuesConfig merges it
 * into the values as defaults without override, and getValuesFiltered builds a new map with only
 * the configured resources and items. Multi-value items are stored either as one delimited string
 * or as an indexed chain name, name0, name1, and the filter follows that chain. Most methods read
 * values directly, so it must not be null.
 */
package com.dalvelia.ihe.a2r2;

import com.dalvelia.utils.arrays.Arr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class A2R2ValuesMap
{
	/**
	 * Value stored in place of a null item value by addResourceItem.
	 */
	public static final String ResourceItemValueEmpty = "";

	/**
	 * DELIMITER joins all values into one item; INDEX, the default, spreads them over numbered
	 * item names that getValuesFiltered can follow.
	 */
	public enum MultiValueMode {DELIMITER, INDEX};

	public static final MultiValueMode DefaultMultiValueMode = MultiValueMode.INDEX;

	// Values
	protected Map<String, Map<String, String>> values;

	// Values Configuration (Filter)
	protected Map<String, Map<String, String>> valuesConfig;

	// Constructors
	public A2R2ValuesMap() { this(new HashMap<>(0), null); }
	public A2R2ValuesMap(Map<String, Map<String, String>> values) { this(values, null); }
	/**
	 * Both maps are kept by reference, so later changes by the caller show up here and the other
	 * way round.
	 */
	public A2R2ValuesMap(Map<String, Map<String, String>> values, Map<String, Map<String, String>> valuesConfig)
	{ this.values = values; this.valuesConfig = valuesConfig; }

	// Getter
	public Map<String, Map<String, String>> getValues() { return values; }
	public Map<String, Map<String, String>> getValuesConfig() { return valuesConfig; }

	// Setter
	public void setValues(Map<String, Map<String, String>> values) { this.values = values; }
	public void setValuesConfig(Map<String, Map<String, String>> valuesConfig) { this.valuesConfig = valuesConfig; }

	// Methods
	public void applyValuesConfig() { applyValuesConfig(valuesConfig); }

	/**
	 * Config items already merged into values stay there; setting a new config only adds to them.
	 */
	public void setAndApplyValuesConfig(Map<String, Map<String, String>> valuesConfig)
	{
		setValuesConfig(valuesConfig);
		applyValuesConfig();
	}

	/**
	 * Each configured item goes through addResourceItem without override, so a config entry only
	 * fills an item that is missing or blank, and non-blank values already present are kept.
	 * Nothing happens if values is null or the config is null or empty. Resources whose item map
	 * is null or empty are skipped, so they are not even created in values.
	 */
	public void applyValuesConfig(Map<String, Map<String, String>> valuesConfig)
	{
		if ((values != null) && (valuesConfig != null) && (!valuesConfig.isEmpty()))
		{
			for (Map.Entry<String, Map<String, String>> currentResource: valuesConfig.entrySet())
			{
				String resourceName = currentResource.getKey();
				Map<String, String> resourceItems = currentResource.getValue();

				if ((resourceItems != null) && (!resourceItems.isEmpty()))
				{
					for (Map.Entry<String, String> currentResourceItem: resourceItems.entrySet())
					{
						String resourceItemName = currentResourceItem.getKey();
						String resourceItemValue = currentResourceItem.getValue();

						addResourceItem(resourceName, resourceItemName, resourceItemValue);
					}
				}
			}
		}
	}

	public void addResource(String resourceName, Map<String, String> resource) { addResource(resourceName, resource, false); }

	/**
	 * Without override an existing resource map is kept and the given one is dropped; with
	 * override the whole item map is replaced, not merged.
	 */
	public void addResource(String resourceName, Map<String, String> resource, boolean override)
	{
		if (override)
		{
			values.put(resourceName, resource);
		}
		else
		{
			values.putIfAbsent(resourceName, resource);
		}
	}

	public Map<String, String> getResource(String resourceName) { return getResource(resourceName, false); }

	/**
	 * With create set, an absent resource gets a new empty map that is stored and returned, so
	 * writes to the result land in values; otherwise an unknown name returns null.
	 */
	public Map<String, String> getResource(String resourceName, boolean create)
	{
		Map<String, String> resource = values.get(resourceName);

		if ((resource == null) && create)
		{
			resource = new HashMap<>(0);

			addResource(resourceName, resource);
		}

		return resource;
	}

	public void removeResource(String resourceName)
	{
		values.remove(resourceName);
	}

	public void addResourceItem(String resourceName, String itemName, String itemValue)
	{
		addResourceItem(resourceName, itemName, itemValue, false);
	}

	public void addResourceItems(String resourceName, String itemName, String[] itemValues)
	{
		addResourceItems(resourceName, itemName, itemValues, false, DefaultMultiValueMode);
	}
	
	public void addResourceItems(String resourceName, String itemName, String[] itemValues, MultiValueMode mvMode)
	{
		addResourceItems(resourceName, itemName, itemValues, false, mvMode);
	}
	
	public void addResourceItems(String resourceName, String itemName, String[] itemValues, boolean override)
	{
		addResourceItems(resourceName, itemName, itemValues, override, DefaultMultiValueMode);
	}

	/**
	 * Null resource or item names are ignored. A null or empty array stores one item with a null
	 * value, which becomes ResourceItemValueEmpty. In INDEX mode, item code with values {A, B, C}
	 * gives code=A, code0=B, code1=C, each added separately so override is decided per name.
	 */
	public void addResourceItems(String resourceName, String itemName, String[] itemValues, boolean override, MultiValueMode mvMode)
	{
		if ((resourceName != null) && (itemName != null))
		{
			if ((itemValues != null) && (itemValues.length > 0))
			{
				switch (mvMode)
				{
					case DELIMITER:
					{
						String finalItemValue = Arr.convertArrayToDelimitedString(itemValues);

						addResourceItem(resourceName, itemName, finalItemValue, override);
					}
					break;
					default:
					{
						// First value keeps the plain name, following ones get name + 0, 1, ...
						for (int i = 0; i < itemValues.length; i++)
						{
							String currentItemValue = itemValues[i];
							String currentItemName = null;

							// Subtracting one leaves the first value unnumbered and starts the
							// suffixes at 0.
							int currentItemNameIndex = i - 1;

							if (currentItemNameIndex < 0)
							{
								currentItemName = itemName;
							}
							else
							{
								currentItemName = itemName + currentItemNameIndex;
							}

							addResourceItem(resourceName, currentItemName, currentItemValue, override);
						}
					}
				}
			}
			else
			{
				addResourceItem(resourceName, itemName, null, override);
			}
		}
	}

	public void addResourceItems(String resourceName, String itemName, List<String> itemValues)
	{
		addResourceItems(resourceName, itemName, itemValues, false, DefaultMultiValueMode);
	}

	public void addResourceItems(String resourceName, String itemName, List<String> itemValues, MultiValueMode mvMode)
	{
		addResourceItems(resourceName, itemName, itemValues, false, mvMode);
	}

	/**
	 * A null list adds nothing, unlike the array form, which stores an empty item; this overload
	 * also always uses DefaultMultiValueMode.
	 */
	public void addResourceItems(String resourceName, String itemName, List<String> itemValues, boolean override)
	{
		if (itemValues != null)
		{
			addResourceItems(resourceName, itemName, itemValues.toArray(new String[itemValues.size()]), override, DefaultMultiValueMode);
		}
	}

	public void addResourceItems(String resourceName, String itemName, List<String> itemValues, boolean override, MultiValueMode mvMode)
	{
		if (itemValues != null)
		{
			addResourceItems(resourceName, itemName, itemValues.toArray(new String[itemValues.size()]), override, mvMode);
		}
	}

	/**
	 * A blank existing value counts as unset and is replaced even without override. For example,
	 * an item holding spaces added again with X becomes X, while an item holding Y added with X
	 * and no override stays Y.
	 */
	public void addResourceItem(String resourceName, String itemName, String itemValue, boolean override)
	{
		if ((resourceName != null) && (itemName != null))
		{
			String itemValueToSet = itemValue;

			if (itemValue == null)
			{
				itemValueToSet = ResourceItemValueEmpty;
			}

			// The resource map is created on its first item, so callers need not call addResource
			// beforehand.
			Map<String, String> resource = values.get(resourceName);

			if (resource == null)
			{
				resource = new HashMap<>(1);

				values.put(resourceName, resource);
			}

			String resourceItem = resource.get(itemName);

			if ((resourceItem == null) || (resourceItem.trim().isEmpty()))
			{
				resource.put(itemName, itemValueToSet);
			}
			else
			{
				if (override)
				{
					resource.put(itemName, itemValueToSet);
				}
			}
		}
	}

	/**
	 * Returns null when either the resource or the item is absent, which lets callers tell a
	 * missing item from one stored as ResourceItemValueEmpty.
	 */
	public String getResourceItem(String resourceName, String itemName)
	{
		String resourceItem = null;

		Map<String, String> resource = values.get(resourceName);

		if (resource != null)
		{
			resourceItem = resource.get(itemName);
		}

		return resourceItem;
	}

	public void removeResourceItem(String resourceName, String itemName)
	{
		Map<String, String> resource = values.get(resourceName);

		if (resource != null)
		{
			resource.remove(itemName);
		}
	}

	public boolean isEmpty() { return values.isEmpty(); }

	// Get Values, Filtered by config (First level)
	public Map<String, Map<String, String>> getValuesFiltered() { return getValuesFiltered(valuesConfig); }
	/**
	 * With null values or a null or empty config, the live values map itself is returned, not a
	 * copy. Otherwise the result has new outer and inner maps. Every configured resource present
	 * in values appears, empty if its configured items are null, empty or unmatched. Configured
	 * resources missing from values are left out, and only the configured item names matter, not
	 * their values.
	 */
	public Map<String, Map<String, String>> getValuesFiltered(Map<String, Map<String, String>> valuesConfig)
	{
		Map<String, Map<String, String>> valuesToReturn = values;

		if ((values != null) && (valuesConfig != null) && (!valuesConfig.isEmpty()))
		{
			valuesToReturn = new HashMap<>(0);

			for (Map.Entry<String, Map<String, String>> currentResourceCfg: valuesConfig.entrySet())
			{
				String resourceNameCfg = currentResourceCfg.getKey();
				Map<String, String> resourceItemsCfg = currentResourceCfg.getValue();

				Map<String, String> resourceFound = values.get(resourceNameCfg);

				if (resourceFound != null)
				{
					Map<String, String> resourceValuesToReturn = new HashMap<>(0);

					valuesToReturn.put(resourceNameCfg, resourceValuesToReturn);

					if ((resourceItemsCfg != null) && (!resourceItemsCfg.isEmpty()))
					{
						for (Map.Entry<String, String> currentResourceItemCfg: resourceItemsCfg.entrySet())
						{
							String resourceItemNameCfg = currentResourceItemCfg.getKey();

							String resourceItemValue = resourceFound.get(resourceItemNameCfg);

							// The loop stores the found value under the current name, then tries
							// itemName plus counter. It stops at the first missing name, so after
							// name0 and name2 without name1 only name and name0 are kept. If the
							// plain name is missing, no indexed items are collected.
							int counter = 0;
							String resourceItemNameCfgCounted = resourceItemNameCfg;

							// Collect the plain item and its indexed followers (name0, name1, ...)
							while (resourceItemValue != null)
							{
								resourceValuesToReturn.put(resourceItemNameCfgCounted, resourceItemValue);

								resourceItemNameCfgCounted = resourceItemNameCfg + counter;
								resourceItemValue = resourceFound.get(resourceItemNameCfgCounted);

								counter++;
							}
						}
					}
				}
			}
		}

		return valuesToReturn;
	}

	// Test
	public static void main(String[] args) throws Exception
	{
		String resourceNameMetadata = "AuditEventMetadata";
		String resourceNameTransaction = "Transaction";
		String resourceNameDicom = "Dicom";

		// Values Configuration
		A2R2ValuesMap valuesConfig = new A2R2ValuesMap();

		// Metadata
		valuesConfig.addResourceItem(resourceNameMetadata, "msg_id", null);
		valuesConfig.addResourceItem(resourceNameMetadata, "datetime", "01012023062145");

		// Transaction
		valuesConfig.addResourceItem(resourceNameTransaction, "message_type", "");
		valuesConfig.addResourceItem(resourceNameTransaction, "message_event", "A-Store");
		valuesConfig.addResourceItem(resourceNameTransaction, "message_content", "");
		valuesConfig.addResourceItem(resourceNameTransaction, "context_id", "12345");
		valuesConfig.addResourceItem(resourceNameTransaction, "zapzarap", "500");
		valuesConfig.addResourceItem(resourceNameTransaction, "ping", "80");

		// Dicom
		valuesConfig.addResourceItem(resourceNameDicom, "study_uid", "83483459");
		valuesConfig.addResourceItem(resourceNameDicom, "modality", "CT");
		valuesConfig.addResourceItem(resourceNameDicom, "study_description", "CT Bild");
		valuesConfig.addResourceItem(resourceNameDicom, "procedure_code_sequence", null);

		// Values
		A2R2ValuesMap values = new A2R2ValuesMap();

		// Seeds values from the config, so Transaction starts with message_type blank and
		// message_event A-Store, and Dicom has procedure_code_sequence blank.
		values.setAndApplyValuesConfig(valuesConfig.getValues());

		// Transaction
		values.addResourceItem(resourceNameTransaction, "hihi", "lala");
		// message_type is blank from the config, so DICOM replaces it; the next line leaves
		// A-Store in place because no override is given.
		values.addResourceItem(resourceNameTransaction, "message_type", "DICOM");
		values.addResourceItem(resourceNameTransaction, "message_event", "C-Store");
		values.addResourceItem(resourceNameTransaction, "huhu", "lulu");
		values.addResourceItem(resourceNameTransaction, "message_content", "Tags");
		values.addResourceItem(resourceNameTransaction, "hehe", "lele");

		// Dicom
		values.addResourceItem(resourceNameDicom, "procedure_code_sequence", "0001");
		// These extend the chain started by procedure_code_sequence (blank from the config, now
		// 0001), so the filter returns all four values, while hihi, huhu and hehe are dropped as
		// not configured.
		values.addResourceItem(resourceNameDicom, "procedure_code_sequence0", "0002");
		values.addResourceItem(resourceNameDicom, "procedure_code_sequence1", "0003");
		values.addResourceItem(resourceNameDicom, "procedure_code_sequence2", "0004");

		// Get Filtered
		Map<String, Map<String, String>> valuesFiltered = values.getValuesFiltered(valuesConfig.getValues());

		// Out
		System.out.println("valuesFiltered:\n" + valuesFiltered);
	}
}
