package pt.aldalor.utad_innovation.bengala

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import pt.aldalor.utad_innovation.MAX_VISIBILITY_TOP_BAR
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

class ListDispositivos : Activity() {

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var newDevicesArrayAdapter: ArrayAdapter<String>? = null
    private var pairedArrayAdapter: ArrayAdapter<String>? = null
    private var btn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra key comes from resources, so the companion value stays empty until an instance
        // of this activity has run onCreate.
        EXTRA_DEVICE_ADDRESS = getString(R.string.DeviceAddress)

        setTitle(getString(R.string.TitlePageBlue))
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        setContentView(R.layout.bengala_list_dispositivos)


        // Cancelled is the default result, so leaving with Back or without a pick reports no
        // device.
        setResult(Activity.RESULT_CANCELED)

        btn = findViewById(R.id.botao_procura)
        btn!!.setOnClickListener { doDiscovery() }

        pairedArrayAdapter = ArrayAdapter(this, R.layout.bengala_nome_dispositivos)
        newDevicesArrayAdapter = ArrayAdapter(this, R.layout.bengala_nome_dispositivos)

        // Find and set up the ListView for paired devices
        val pairedListView = findViewById<ListView>(R.id.dispostivos_emparelhados)
        pairedListView.adapter = pairedArrayAdapter
        pairedListView.onItemClickListener = deviceClickListener

        // Find and set up the ListView for newly discovered devices
        val newDevicesListView = findViewById<ListView>(R.id.novos_dispositivos)
        newDevicesListView.adapter = newDevicesArrayAdapter
        newDevicesListView.onItemClickListener = deviceClickListener

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        this.registerReceiver(receiver, filter)

        // Register for broadcasts when discovery has finished
        val filter2 = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // The same receiver is registered with a second filter; the single unregisterReceiver in
        // onDestroy removes both registrations.
        this.registerReceiver(receiver, filter2)

        // Get a set of currently paired devices
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = bluetoothAdapter!!.bondedDevices

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size > 0) {

            val titulo = findViewById<View>(R.id.text_dispostivos_emparelhados)
            titulo.visibility = View.VISIBLE

            for (device in pairedDevices) {
                // This "name\naddress" format must stay in step with the substring in the click
                // listener, which takes the last 17 characters as the address.
                pairedArrayAdapter!!.add(device.name + "\n" + device.address)
            }
        } else {

            val titulo = findViewById<View>(R.id.text_dispostivos_emparelhados)
            titulo.visibility = View.VISIBLE

            val noDevices = getString(R.string.encontrados_vazio)
            pairedArrayAdapter!!.add(noDevices)
        }
        Utils.navigationBar(this, "Bengala Eletronica", MAX_VISIBILITY_TOP_BAR)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // Discovery belongs to the adapter, not the activity, so it is stopped here
            // explicitly.
            bluetoothAdapter!!.cancelDiscovery()
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(receiver)
    }

    // The BroadcastReceiver that listens for discovered devices and resets the search button when discovery is finished
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND == action) {
                // Get the BluetoothDevice object from the Intent
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // If it's already paired, skip it, because it's been listed already
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    newDevicesArrayAdapter!!.add(device.name + "\n" + device.address)
                }
                // When discovery is finished, restore the search button text
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {

                setProgressBarIndeterminateVisibility(false)

                btn!!.text = "Procurar Dispositivos"

                // Each scan starts from an empty list, so the placeholder shows only when this
                // scan found nothing.
                if (newDevicesArrayAdapter!!.count == 0) {
                    val noDevices = getString(R.string.encontrados_vazio)
                    newDevicesArrayAdapter!!.add(noDevices)

                }

            }
        }
    }

    private val deviceClickListener = object:AdapterView.OnItemClickListener{
            override fun onItemClick(av: AdapterView<*>, v: View, position: Int, id: Long) {


                // Cancel discovery before returning the selection
                bluetoothAdapter!!.cancelDiscovery()

                // Get the device MAC address, which is the last 17 chars in the View
                val info = (v as TextView).text.toString()

                if (info != getString(R.string.encontrados_vazio)){
                    // Rows are built as name + "\n" + address, and a MAC address like
                    // "00:11:22:33:44:55" is 17 characters, so the last 17 characters are the
                    // address.
                    val address = info.substring(info.length - 17)

                    // Create the result Intent and include the MAC address
                    val intent = Intent()
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address)

                    // Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent)
                }
                else{
                    val address = info.substring(info.length - 17)

                    // Create the result Intent and include the MAC address
                    val intent = Intent()
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address)

                    // Picking the "none found" row reports cancelled, so the caller does not treat
                    // it as a device.
                    setResult(Activity.RESULT_CANCELED, intent)
                }
                finish()
            }
        }

    private fun doDiscovery() {

        // Turn on sub-title for new devices

        setProgressBarIndeterminateVisibility(true)
        btn!!.text = "A Procurar..."


        val titulo = findViewById<View>(R.id.text_novos_dispositvos)
        titulo.visibility = View.VISIBLE

        // Cancel any scan in progress so startDiscovery begins a fresh one, with a fresh list.
        if (bluetoothAdapter!!.isDiscovering) {
            bluetoothAdapter!!.cancelDiscovery()
        }
        newDevicesArrayAdapter!!.clear()

        // Request discover from BluetoothAdapter
        bluetoothAdapter!!.startDiscovery()
    }

    companion object {
        var EXTRA_DEVICE_ADDRESS = ""
    }

}
